/*
 * Account cleanup settings of one user group, built from the group's property values as they
 * come from the configuration. Unset flags read as false and unset periods as 0 milliseconds.
 */
package com.dravanix.server.account.cleanup;

import com.dravanix.config.type.AccountCleanupAction;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@RequiredArgsConstructor
public class AccountCleanupConfiguration implements IAccountCleanupConfiguration {

    private final Boolean enabled;
    private final AccountCleanupAction accountCleanupAction;
    private final String checkFieldName;
    /**
     * Periods are held as Long because 30 days, 2592000000 milliseconds, is more than an int can
     * hold.
     */
    private final Long cleanupAfter;
    private final Boolean sendReminder;
    private final Long remindTimePeriodeBeforeActionTakesPlace;
    private final Boolean keepUsersWithOpenDeliveries;

    @Override
    public boolean isEnabled() {
        // Boolean.TRUE.equals reads a null flag as false without unboxing it, so a missing value
        // cannot throw a NullPointerException the way unboxing a null Boolean would.
        return Boolean.TRUE.equals(enabled);
    }

    @Override
    public AccountCleanupAction getAccountCleanupAction() {
        // No default applies here, so an unset action comes back as null.
        return accountCleanupAction;
    }

    @Override
    public String getCheckFieldName() {
        // No default applies here, so an unset field name comes back as null.
        return checkFieldName;
    }

    @Override
    public long getCleanupAfter() {
        // Only null is replaced; a configured 86400000 comes back unchanged.
        return cleanupAfter != null ? cleanupAfter : 0L;
    }

    @Override
    public boolean isSendReminder() {
        return Boolean.TRUE.equals(sendReminder);
    }

    @Override
    public long getRemindTimePeriodeBeforeActionTakesPlace() {
        return remindTimePeriodeBeforeActionTakesPlace != null ? remindTimePeriodeBeforeActionTakesPlace : 0L;
    }

    @Override
    public boolean isKeepUsersWithOpenDeliveries() {
        return Boolean.TRUE.equals(keepUsersWithOpenDeliveries);
    }
}
