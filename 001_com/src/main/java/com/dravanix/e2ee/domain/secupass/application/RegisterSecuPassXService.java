/*
 * Registers the logged-in user's SecuPass X through RegisterSecuPassX; no entry of the first
 * commit calls it.
 */
package com.dravanix.e2ee.domain.secupass.application;

import com.dravanix.e2ee.domain.secupass.model.RegisterSecuPassX;
import com.dravanix.user.domain.user.application.FindCurrentlyAuthenticatedService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RegisterSecuPassXService {

    private final FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService;
    private final RegisterSecuPassX registerSecuPassX;
}
