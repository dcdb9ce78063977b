/*
 * Stores, in one committed transaction, a group with a storage quota property, a user in that
 * group and a share the user owns holding two files. It then asks the quota manager for space used
 * and bytes left, outside that transaction. The expected figures follow from the file sizes and
 * from reading the quota as multiples of 1024 bytes.
 */
package com.dravanix.server.manager.quota;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;

import jakarta.persistence.EntityManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A user's storage use and what is left of the quota of the user's group.
 */
class QuotaManagerTest extends IntegrationTest {

    @Autowired
    private IQuotaManager quotaManager;

    @Autowired
    private EntityManager entityManager;

    @Autowired
    private TransactionTemplate transactionTemplate;

    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void theFilesOfTheUsersSharesCountAgainstTheGroupQuota() {
        String userUuid = transactionTemplate.execute(_ -> {
            UserGroup group = new UserGroup("quota-" + run);
            // The quota is a size string; the assertion below reads 10KB as 10 × 1024 = 10240
            // bytes.
            group.addProperty("dravanix.storage.quota", "10KB");
            entityManager.persist(group);
            User user = new User("quota-" + run, "quota-" + run + "@example.org");
            user.setPasswordHash("hash");
            user.addGroup(group);
            entityManager.persist(user);

            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            ShareMembership owner = new ShareMembership();
            owner.setShare(share);
            owner.setShareMember(user);
            owner.setOwner(true);
            share.getShareMemberships().add(owner);
            share.setOwner(owner);
            entityManager.persist(share);
            entityManager.persist(owner);
            // Flushes so the share is stored before the files refer to it by id.
            entityManager.flush();
            // Two files of 1000 and 240 bytes, 1240 in total.
            for (long size : new long[] {1000L, 240L}) {
                FileNode file = new FileNode("file-" + size, size, System.currentTimeMillis());
                file.setShareId(share.getId());
                file.setState(3);
                entityManager.persist(file);
            }
            return user.getUuid();
        });

        assertThat(quotaManager.getCurrentSpaceUsedByUser(userUuid)).isEqualTo(1240L);
        // Bytes left are the quota minus the use: 10240 − 1240 = 9000.
        assertThat(quotaManager.getBytesAvailableForUser(userUuid)).isEqualTo(10 * 1024 - 1240L);
    }
}
