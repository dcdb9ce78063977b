/*
 * The four security levels of a secure mail by the code a delivery share stores (0, 10, 20, 30;
 * people see them as levels 1 to 4). Each has a level string, "LEVEL_" and its code.
 */
package com.dravanix.secumails.domain.delivery.application.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum SecurityLevel {

    LEVEL_0(0),
    LEVEL_10(10),
    LEVEL_20(20),
    LEVEL_30(30);

    private final int code;

    public String getLevelString() {
        return name();
    }
}
