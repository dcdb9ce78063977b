/*
 * An amount of storage in bytes.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import lombok.Value;

@Value(staticConstructor = "from")
public class ByteSize {

    long sizeInByte;
}
