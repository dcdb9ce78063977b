package com.dravanix.server.persistence.user;

/**
 * Restrictions for selecting candidates.
 */
public enum CleanupCandidateScope {

    /** All candidates, no condition */
    ALL,
    /** Enabled candidates only */
    ENABLED,
    /** Enabled candidates, OR candidates whose cleanup reminder was never sent */
    ENABLED_OR_UNSENT_REMINDER,
    /** Enabled candidates, OR candidates whose cleanup reminder was never sent or sent before the evaluated date */
    ENABLED_OR_DUE_REMINDER;

}
