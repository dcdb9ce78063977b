/*
 * A user's storage usage as the quota manager counts it; nothing for a user that does not exist.
 * The config manager is handed in with the other sources but holds nothing this needs.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.manager.quota.IQuotaManager;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.Value;

@Value
public class UserFileContentStorageUsageInSecuRooms implements UserFileContentStorageUsage {

    long usedInByte;
    long availableInByte;

    public static UserFileContentStorageUsageInSecuRooms from(IUserRepository userRepository, IQuotaManager quotaManager,
                                                              IConfigManager configManager, SecutransferUserId userId) {
        String uuid = userId.getId().toString();
        if (userRepository.findByUuid(uuid) == null) {
            return new UserFileContentStorageUsageInSecuRooms(0, 0);
        }
        return new UserFileContentStorageUsageInSecuRooms(quotaManager.getCurrentSpaceUsedByUser(uuid),
                quotaManager.getBytesAvailableForShareOwner(uuid));
    }
}
