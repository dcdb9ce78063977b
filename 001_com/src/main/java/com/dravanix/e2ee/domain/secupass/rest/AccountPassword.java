/*
 * The account password a user confirms a SecuPass change with; in JSON the plain string.
 */
package com.dravanix.e2ee.domain.secupass.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public record AccountPassword(@JsonValue String value) {

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public AccountPassword {
    }
}
