/*
 * A failed SecuPass operation and its reason.
 */
package com.dravanix.e2ee.domain.secupass.model;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The constructor is protected so subclasses such as SecuPassValidationError can pass their own
 * codes; other code goes through a from factory.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public class SecuPassError {

    private final SecuPassErrorCode reason;

    public static SecuPassError from(SecuPassDomainErrorCode reason) {
        return new SecuPassError(reason);
    }
}
