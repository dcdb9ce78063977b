/*
 * Checks, against the running program's database, what the startup initializers left behind and
 * that running one again changes nothing. The first test counts the rows the one-time steps
 * created, including the global property that marks the submit-box step as done, then calls that
 * step's init directly and counts again. The second test inserts an old delivery and a download
 * ticket, sets both backfill config keys to false, reruns the initializer manager, and expects one
 * delivery event of each kind. It then removes every row it added.
 */
package com.dravanix.server.init;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The startup initializers ran at the program's start, each one-time step once: the default
 * templates are stored, the submit-box template exists and its step is marked as done, so
 * running it again adds nothing. The delivery-event backfills keep what they write.
 */
class StartupInitializersTest extends IntegrationTest {

    /**
     * Called directly in the first test to show that a second run adds no template.
     */
    @Autowired
    private SecuFormSubmitBoxDefaultStartupInitializer submitBoxDefault;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private StartupInitializerManager startupInitializerManager;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void theOneTimeStepsRanOnceAtTheStartAndDoNotRunAgain() throws Exception {
        // Two LoginDisclaimer rows are expected, which is the number of default templates of that
        // name the start stores.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM TEMPLATE WHERE TEMPLATENAME = 'LoginDisclaimer'", Long.class))
                .isEqualTo(2);
        assertThat(submitBoxTemplates()).isEqualTo(1);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM GLOBALPROPERTY WHERE PROPERTYKEY = 'dravanix.init.submitbox.template'",
                Long.class)).isEqualTo(1);

        // The marker property counted above is set, so this run must not add a second submit-box
        // template.
        submitBoxDefault.init();

        assertThat(submitBoxTemplates()).isEqualTo(1);
    }

    @Test
    void theBackfillsLeaveTheDownloadedAndConsumedEventsOfADeliveryFromBefore() {
        String delivery = UUID.randomUUID().toString();
        // Both rows are written in one transaction, so they are committed before the manager runs
        // its backfills.
        transactionTemplate.executeWithoutResult(_ -> {
            // Any existing user with a UUID serves as the recipient; MIN(ID) picks one row
            // deterministically.
            long recipient = jdbcTemplate.queryForObject("SELECT MIN(ID) FROM USER WHERE UUID IS NOT NULL", Long.class);
            jdbcTemplate.update("INSERT INTO DELIVERY (SECURITYLEVEL, STATE, UUID, RECIPIENT_ID, INTERACTIONSTATE, CREATEDDATE)"
                    + " VALUES (0, 0, ?, ?, 'CONSUMED', 1000)", delivery, recipient);
            jdbcTemplate.update("INSERT INTO DOWNLOADTICKET (CURRENTCOMMITTEDDELIVERABLEINDEX, CURRENTCOMMITTEDSEGMENTINDEX,"
                    + " CURRENTDOWNLOADDELIVERABLEINDEX, CURRENTDOWNLOADSEGMENTINDEX, SECURITYLEVEL, STATE, AUTHORIZEDCONTENTLENGTH,"
                    + " BYTESCOMMITTED, COMMITTHRESHOLD, PLANNEDCONTENTLENGTH, UUID, DELIVERYUUID, RECIPIENT_ID, COMMITDATE)"
                    + " VALUES (0, 0, 0, 0, 0, 30, 0, 0, 0, 0, ?, ?, ?, NOW())", UUID.randomUUID().toString(), delivery, recipient);
        });
        // Setting both keys to false makes afterPropertiesSet run both backfills again, as the
        // events found afterwards show.
        configManager.saveValues(Map.of(MigrateDownloadTicketsToDeliveryEventsInitializer.CONFIG_KEY, false,
                MigrateConsumedDeliveriesToDeliveryEventsInitializer.CONFIG_KEY, false));

        startupInitializerManager.afterPropertiesSet();

        // DELIVERY_EVENT keeps the UUID in binary form, so the string is converted with
        // UUID_TO_BIN; ORDER BY gives the alphabetical order that containsExactly expects.
        assertThat(jdbcTemplate.queryForList("SELECT EVENT_TYPE FROM DELIVERY_EVENT WHERE DELIVERY_UUID = UUID_TO_BIN(?)"
                + " ORDER BY EVENT_TYPE", String.class, delivery)).containsExactly("CONSUMED", "DOWNLOADED");
        // The inserted rows are removed so they do not stay in the database that later tests
        // share.
        transactionTemplate.executeWithoutResult(_ -> {
            jdbcTemplate.update("DELETE FROM DELIVERY_EVENT WHERE DELIVERY_UUID = UUID_TO_BIN(?)", delivery);
            jdbcTemplate.update("DELETE FROM DOWNLOADTICKET WHERE DELIVERYUUID = ?", delivery);
            jdbcTemplate.update("DELETE FROM DELIVERY WHERE UUID = ?", delivery);
        });
    }

    /**
     * Counts SECUFORM rows flagged as submit-box templates.
     */
    private long submitBoxTemplates() {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SECUFORM WHERE ISSUBMITBOXTEMPLATE = 1", Long.class);
    }
}
