/*
 * The user timestamp an account cleanup measures its periods from, keyed by the user property
 * name stored in dravanix.account.cleanup.check.field.name. Only the login date is moved by the
 * user logging in, so only that cleanup can be prevented by logging in.
 */
package com.dravanix.server.manager.cleanup;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum AccountCleanupType {
    CURRENT_LOGIN_DATE("currentLoginDate"),
    LAST_ENABLED("lastEnabled"),
    CREATED_DATE("createdDate");

    private final String userProperty;

    /**
     * @throws IllegalArgumentException when no type has this user property name
     */
    public static AccountCleanupType fromUserProperty(String userProperty) {
        for (AccountCleanupType type : values()) {
            if (type.userProperty.equals(userProperty)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown account cleanup field [" + userProperty + "]");
    }

    public static boolean isPreventableByLogin(String userProperty) {
        return fromUserProperty(userProperty) == CURRENT_LOGIN_DATE;
    }
}
