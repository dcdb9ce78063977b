/*
 * Exercises the SAML certificate expiry metrics and the expiry check job. Each test creates a
 * PKCS12 keystore with keytool, stores it Base64-encoded in the configuration and switches SAML
 * on. The gauge test calls refresh and reads the gauges from the meter registry by their party
 * tag. The mail test fetches the Quartz job by its key, confirms it has one cron trigger and runs
 * the job's method invoker at once instead of waiting for the schedule. switchOff turns SAML off
 * and empties the keystore after each test.
 */
package com.dravanix.server.saml;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.model.User;
import com.dravanix.server.notification.EmailNotification;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.MethodInvoker;

/**
 * The SAML certificate expiry gauges read the relying-party certificate of the stored SAML keystore
 * and the configured identity provider certificate; the daily check mails the administrators a
 * week before the relying-party certificate expires.
 */
class SamlCertificateExpiryMetricsTest extends IntegrationTest {

    @Autowired
    private SamlCertificateExpiryMetrics metrics;
    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private Scheduler scheduler;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Runs after each test, even a failed one, so later tests start with SAML off and no keystore
     * stored.
     */
    @AfterEach
    void switchOff() {
        configManager.saveValue("dravanix.saml.enabled", false);
        configManager.saveValue("dravanix.saml.rp.keystore", "");
    }

    @Test
    void theGaugeReportsTheDaysLeftOfTheRelyingPartyCertificate(@TempDir Path directory) throws Exception {
        storeRelyingPartyCertificate(directory, 30);

        // The gauges are read only after refresh, which picks up the keystore just stored.
        metrics.refresh();

        double expiry = gauge("relying_party");
        // The gauge holds the expiry as epoch seconds; the seconds left divided by 86400 and
        // rounded give 30 for a 30-day certificate, even with some seconds already gone since
        // keytool ran.
        assertThat(Math.round((expiry - Instant.now().getEpochSecond()) / 86400.0)).isEqualTo(30);
        // The identity provider certificate comes from configuration this test does not touch, so
        // its expiry is a fixed instant.
        assertThat(gauge("asserting_party")).isEqualTo(Instant.parse("2036-12-15T18:58:34Z").getEpochSecond());

        configManager.saveValue("dravanix.saml.enabled", false);
        // With SAML off, refresh sets the relying-party gauge to NaN.
        metrics.refresh();
        assertThat(gauge("relying_party")).isNaN();
    }

    @Test
    void theDailyCheckMailsTheAdministratorsAWeekBeforeTheCertificateExpires(@TempDir Path directory) throws Exception {
        String name = "saml-admin-" + UUID.randomUUID().toString().substring(0, 8);
        User admin = transactionTemplate.execute(_ -> {
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            user.addGroup(userGroupRepository.findByName("GROUP_ADMIN"));
            return userRepository.save(user);
        });
        // A validity of 7 days puts the expiry within the one-week warning window.
        storeRelyingPartyCertificate(directory, 7);
        // The job is looked up by its name in the default group.
        JobDetail job = scheduler.getJobDetail(JobKey.jobKey("samlRpCertificateExpirationCheckerJob"));
        assertThat(scheduler.getTriggersOfJob(job.getKey())).singleElement().isInstanceOf(CronTrigger.class);

        // what the scheduler runs when the trigger fires
        ((MethodInvoker) job.getJobDataMap().get("methodInvoker")).invoke();

        // Mails are read inside a transaction and filtered to the new administrator, so mails to
        // other administrators do not count.
        List<EmailNotification> mails = transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(admin.getAddress())).toList());
        assertThat(mails).singleElement().satisfies(mail -> assertThat(mail.getSubject()).contains("SAML certificate"));
    }

    /**
     * Runs keytool from the running JDK to create a self-signed 2048-bit RSA key pair valid for
     * validityDays days, stores the keystore and its password in the configuration, and switches
     * SAML on last.
     */
    private void storeRelyingPartyCertificate(Path directory, int validityDays) throws Exception {
        Path keyStore = directory.resolve("rp.p12");
        // inheritIO sends keytool's output to the test output.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "relying-party", "-keyalg", "RSA", "-keysize", "2048", "-validity", String.valueOf(validityDays),
                "-dname", "CN=sp-signing", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "rp-secret")
                .inheritIO().start();
        // Exit code 0 means keytool succeeded; anything else fails the test before the
        // configuration is changed.
        assertThat(keytool.waitFor()).isZero();
        // The configuration holds the keystore as Base64 text.
        configManager.saveValue("dravanix.saml.rp.keystore", Base64.getEncoder().encodeToString(Files.readAllBytes(keyStore)));
        configManager.saveValue("dravanix.saml.rp.keystore.password", "rp-secret");
        configManager.saveValue("dravanix.saml.enabled", true);
    }

    /**
     * Reads the expiry gauge whose party tag is relying_party or asserting_party.
     */
    private double gauge(String party) {
        return meterRegistry.get(SamlCertificateExpiryMetrics.EXPIRY_TIMESTAMP).tag("party", party).gauge().value();
    }
}
