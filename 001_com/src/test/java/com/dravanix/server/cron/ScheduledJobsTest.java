/*
 * Checks the scheduler set up in the full integration context, and then one job bean run by
 * itself. The test asks Quartz for the job keys in all groups and requires 30, each with a single
 * trigger that must be a CronTrigger. It then commits two STORAGEUPLOAD rows, one that expired a
 * minute ago and one that expires in an hour, runs the cleanup bean directly, and expects only the
 * unexpired row to remain.
 */
package com.dravanix.server.cron;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.storage.StorageUploadsCleanupCronBean;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Quartz holds every job CronConfiguration names, and the SAML certificate check of
 * SamlRpCertificateExpirationCheckerConfiguration, each with its cron trigger; a job bean run by
 * itself does its work, here the cleanup of expired storage uploads.
 */
class ScheduledJobsTest extends IntegrationTest {

    @Autowired
    private Scheduler scheduler;
    @Autowired
    private StorageUploadsCleanupCronBean storageUploadsCleanupCronBean;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void everyJobIsScheduledAndACleanupJobRemovesWhatExpired() throws Exception {
        assertThat(scheduler.getJobKeys(GroupMatcher.anyJobGroup())).hasSize(30).allSatisfy(this::hasCronTrigger);

        String expired = UUID.randomUUID().toString();
        String valid = UUID.randomUUID().toString();
        // Both rows are committed in one transaction before the job runs, so the job's own
        // transaction sees them.
        transactionTemplate.executeWithoutResult(_ -> {
            upload(expired, Instant.now().minusSeconds(60));
            upload(valid, Instant.now().plusSeconds(3600));
        });

        storageUploadsCleanupCronBean.doExecute();

        // The IN clause looks only at this test's two ids, so uploads left by other tests do not
        // change the result.
        assertThat(jdbcTemplate.queryForList("SELECT FILEID FROM STORAGEUPLOAD WHERE FILEID IN (?, ?)", String.class, expired, valid))
                .containsExactly(valid);
    }

    private void hasCronTrigger(JobKey job) {
        try {
            assertThat(scheduler.getTriggersOfJob(job)).as(job.getName()).singleElement()
                    .satisfies(trigger -> assertThat(trigger).isInstanceOf(org.quartz.CronTrigger.class));
        } catch (Exception e) {
            // getTriggersOfJob throws a checked scheduler exception, which the consumer given to
            // allSatisfy cannot declare, so it is wrapped in an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private void upload(String fileId, Instant expiresAt) {
        // Both rows share the same context, size and hash and differ only in EXPIRESAT, so the
        // expiry time alone decides which row the cleanup removes.
        jdbcTemplate.update("INSERT INTO STORAGEUPLOAD (FILEID, OWNINGCONTEXT, SIZE, PERMITHASH, EXPIRESAT) VALUES (?, 'SECUMAILS', 10, ?, ?)",
                fileId, "0".repeat(64), Timestamp.from(expiresAt));
    }
}
