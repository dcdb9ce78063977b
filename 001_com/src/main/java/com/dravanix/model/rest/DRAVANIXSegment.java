/*
 * A sent segment as a REST client names it when committing it: the hash and the length the
 * segment had on the wire, which the server compares with what it received.
 */
package com.dravanix.model.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DRAVANIXSegment {

    /**
     * MD5 of the sent bytes, as hex.
     */
    private String transferHash;

    private long transferLength;
}
