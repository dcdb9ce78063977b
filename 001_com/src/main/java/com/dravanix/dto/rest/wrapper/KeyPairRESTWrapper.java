/*
 * REST body holding one key pair: {"keyPair": {...}}, both as the request that registers or locks
 * it and as the answer that shows the logged-in user's key pair.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.KeyPairREST;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class KeyPairRESTWrapper {

    private KeyPairREST keyPair;
}
