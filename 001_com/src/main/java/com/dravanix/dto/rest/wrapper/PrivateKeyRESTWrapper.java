/*
 * REST answer holding a user's encrypted private key: {"privateKey": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.PrivateKeyREST;
import com.dravanix.model.rest.wrapper.DRAVANIXPrivateKeyWrapper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrivateKeyRESTWrapper implements DRAVANIXPrivateKeyWrapper {

    private PrivateKeyREST privateKey;
}
