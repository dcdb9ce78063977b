package com.dravanix.server.saml;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The SAML certificate expiry gauges read the relying-party certificate of the stored SAML keystore
 * and the configured identity provider certificate.
 */
class SamlCertificateExpiryMetricsTest extends IntegrationTest {

    @Autowired
    private SamlCertificateExpiryMetrics metrics;
    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private IConfigManager configManager;

    @AfterEach
    void switchOff() {
        configManager.saveValue("dravanix.saml.enabled", false);
        configManager.saveValue("dravanix.saml.rp.keystore", "");
    }

    @Test
    void theGaugeReportsTheDaysLeftOfTheRelyingPartyCertificate(@TempDir Path directory) throws Exception {
        Path keyStore = directory.resolve("rp.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "relying-party", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=sp-signing", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "rp-secret")
                .inheritIO().start();
        assertThat(keytool.waitFor()).isZero();
        configManager.saveValue("dravanix.saml.rp.keystore", Base64.getEncoder().encodeToString(Files.readAllBytes(keyStore)));
        configManager.saveValue("dravanix.saml.rp.keystore.password", "rp-secret");
        configManager.saveValue("dravanix.saml.enabled", true);

        metrics.refresh();

        double expiry = gauge("relying_party");
        assertThat(Math.round((expiry - Instant.now().getEpochSecond()) / 86400.0)).isEqualTo(30);
        assertThat(gauge("asserting_party")).isEqualTo(Instant.parse("2036-12-15T18:58:34Z").getEpochSecond());

        configManager.saveValue("dravanix.saml.enabled", false);
        metrics.refresh();
        assertThat(gauge("relying_party")).isNaN();
    }

    private double gauge(String party) {
        return meterRegistry.get(SamlCertificateExpiryMetrics.EXPIRY_TIMESTAMP).tag("party", party).gauge().value();
    }
}
