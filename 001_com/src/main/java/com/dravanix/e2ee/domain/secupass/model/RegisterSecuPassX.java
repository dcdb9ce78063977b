/*
 * Registers a user's first SecuPass X, next to the SecuPasses the user may have. The first
 * commit has no entry that registers one (its clients' API is not in it), so nothing calls it
 * yet; the configuration builds it with its stores.
 */
package com.dravanix.e2ee.domain.secupass.model;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RegisterSecuPassX {

    private final SecuPassesX secuPassesX;
    private final SecuPasses secuPasses;
}
