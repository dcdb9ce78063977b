/*
 * REST answer holding a user's public key: {"publicKey": {...}}, or no key when the user was not
 * found.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.PublicKeyREST;
import com.dravanix.model.rest.wrapper.DRAVANIXPublicKeyWrapper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PublicKeyRESTWrapper implements DRAVANIXPublicKeyWrapper {

    private PublicKeyREST publicKey;
}
