/*
 * How much storage a user's data room files take and how much is left to the user.
 */
package com.dravanix.dataroom.domain.filecontent.model;

public interface UserFileContentStorageUsage {

    long getUsedInByte();

    long getAvailableInByte();
}
