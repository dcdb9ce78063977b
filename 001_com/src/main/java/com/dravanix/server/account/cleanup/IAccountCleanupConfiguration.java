/*
 * The account cleanup settings of one user group as the cleanup decision reads them: whether
 * cleanup is on, which action it takes, which user timestamp it measures from, after how many
 * milliseconds it acts, and whether and how long before that a reminder goes out.
 */
package com.dravanix.server.account.cleanup;

import com.dravanix.config.type.AccountCleanupAction;

public interface IAccountCleanupConfiguration {

    boolean isEnabled();

    AccountCleanupAction getAccountCleanupAction();

    /**
     * Name of the user timestamp property the periods are measured from, e.g. "currentLoginDate".
     */
    String getCheckFieldName();

    /**
     * Milliseconds after the check field's timestamp at which the action is due.
     */
    long getCleanupAfter();

    boolean isSendReminder();

    /**
     * Milliseconds before the action at which the reminder is due.
     */
    long getRemindTimePeriodeBeforeActionTakesPlace();

    boolean isKeepUsersWithOpenDeliveries();
}
