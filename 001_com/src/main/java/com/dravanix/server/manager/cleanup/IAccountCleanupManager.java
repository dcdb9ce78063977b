/*
 * Runs the account cleanup for one user against the cleanup settings of one of the user's
 * groups: reminds, disables or deletes the account when it is due.
 */
package com.dravanix.server.manager.cleanup;

import com.dravanix.model.IUserGroup;

public interface IAccountCleanupManager {

    void handleCleanupForUserAndGroup(String userUuid, IUserGroup group);
}
