/*
 * Publishes the notAfter time of the relying-party and asserting-party SAML certificates, and the
 * time each was last read successfully, as Micrometer gauges, together with one failure counter
 * per read step. start() registers the meters once and schedules refresh(). refresh() reads the
 * enabled flag, then the keystore, then each party's certificate. A failure at the flag or
 * keystore step ends that run, while a failed party read only skips that party. The gauges read
 * volatile fields written only by refresh(), so a scrape sees the latest completed value without
 * locking, and close() stops the scheduler and with it all refreshes.
 */
package com.dravanix.server.saml;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.security.domain.saml.infrastructure.SamlCertificateType;
import com.dravanix.server.security.domain.saml.infrastructure.SamlCredentialsResolver;
import com.dravanix.server.security.domain.saml.infrastructure.SamlKeyStoreService;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.security.KeyStore;
import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.ToDoubleFunction;

import lombok.extern.log4j.Log4j2;

/**
 * Exposes the SAML relying/asserting party certificate expiry as gauges.
 *
 * <p>The values are cached in volatile fields and only refreshed here, on an
 * hourly schedule run by the given scheduler.
 *
 * <p>The executor is created in {@code SamlRpCertificateExpirationCheckerConfiguration}
 * and shut down by {@link #close()}.
 */
@Log4j2
final class SamlCertificateExpiryMetrics implements AutoCloseable {

    /**
     * Each name is shared by both parties, and the party tag tells the series apart.
     */
    static final String EXPIRY_TIMESTAMP = "dravanix.saml.certificate.expiry.timestamp";
    static final String LAST_SUCCESS_TIMESTAMP = "dravanix.saml.certificate.expiry.last.success.timestamp";
    static final String REFRESH_FAILURES = "dravanix.saml.certificate.expiry.refresh.failures";

    /**
     * These are converted to whole seconds when scheduling: 60 before the first run, then 3600
     * between the end of one run and the start of the next.
     */
    static final Duration INITIAL_DELAY = Duration.ofMinutes(1);
    static final Duration INTERVAL = Duration.ofHours(1);

    /**
     * These tag values equal the names of the two party Source objects, so a party's gauges and
     * its failure counter carry the same tag value.
     */
    private static final String RELYING_PARTY = "relying_party";
    private static final String ASSERTING_PARTY = "asserting_party";

    private final LoadConfigService loadConfigService;
    private final SamlKeyStoreService samlKeyStoreService;
    private final SamlCredentialsResolver samlCredentialsResolver;
    private final MeterRegistry meterRegistry;
    private final ScheduledExecutorService scheduler;
    private final Clock clock;

    /**
     * Per-step read state. failures stays null until start() creates it, so refresh() must not run
     * before start(), because failed() increments this counter.
     */
    private static final class Source {
        final String name;
        Counter failures;
        /**
         * Tracks the failure state of this source so a WARN is logged only when refreshes
         * start failing and an INFO once on recovery, instead of one WARN per refresh.
         */
        boolean failing;

        Source(String name) {
            this.name = name;
        }
    }

    // failure state for each source a refresh reads
    private final Source config = new Source("config");
    private final Source keystore = new Source("keystore");
    private final Source relyingPartySource = new Source(RELYING_PARTY);
    private final Source assertingPartySource = new Source(ASSERTING_PARTY);

    /**
     * NaN means no value: a gauge reports NaN before its first successful read and again once SAML
     * is found disabled.
     */
    private volatile double relyingPartyExpiry = Double.NaN;
    private volatile double assertingPartyExpiry = Double.NaN;
    private volatile double relyingPartyLastSuccess = Double.NaN;
    private volatile double assertingPartyLastSuccess = Double.NaN;

    SamlCertificateExpiryMetrics(LoadConfigService loadConfigService,
                                 SamlKeyStoreService samlKeyStoreService,
                                 SamlCredentialsResolver samlCredentialsResolver,
                                 MeterRegistry meterRegistry,
                                 ScheduledExecutorService scheduler,
                                 Clock clock) {
        this.loadConfigService = loadConfigService;
        this.samlKeyStoreService = samlKeyStoreService;
        this.samlCredentialsResolver = samlCredentialsResolver;
        this.meterRegistry = meterRegistry;
        this.scheduler = scheduler;
        this.clock = clock;
    }

    /**
     * Registers the gauges and the failure counters, then schedules the periodic
     * refresh with a fixed delay; the first refresh runs once the initial
     * delay elapsed.
     */
    void start() {
        // There are four counters under one name, told apart by the party tag, which for config
        // and keystore holds the step name rather than a party.
        for (Source source : new Source[]{config, keystore, relyingPartySource, assertingPartySource}) {
            source.failures = Counter.builder(REFRESH_FAILURES)
                .tag("party", source.name)
                .description("Failed SAML certificate expiry refreshes")
                .register(meterRegistry);
        }
        // Each gauge keeps this instance and a function that reads the current field, so nothing
        // has to push updates to the registry.
        register(EXPIRY_TIMESTAMP, "Certificate notAfter as Unix seconds", RELYING_PARTY, metrics -> metrics.relyingPartyExpiry);
        register(EXPIRY_TIMESTAMP, "Certificate notAfter as Unix seconds", ASSERTING_PARTY, metrics -> metrics.assertingPartyExpiry);
        register(LAST_SUCCESS_TIMESTAMP, "Last successful certificate read as Unix seconds", RELYING_PARTY, metrics -> metrics.relyingPartyLastSuccess);
        register(LAST_SUCCESS_TIMESTAMP, "Last successful certificate read as Unix seconds", ASSERTING_PARTY, metrics -> metrics.assertingPartyLastSuccess);
        // Scheduling comes last so that no refresh can run before the counters it increments
        // exist.
        scheduler.scheduleWithFixedDelay(this::refresh, INITIAL_DELAY.toSeconds(), INTERVAL.toSeconds(), TimeUnit.SECONDS);
    }

    private void register(String name, String description, String party, ToDoubleFunction<SamlCertificateExpiryMetrics> value) {
        Gauge.builder(name, this, value)
            .tag("party", party)
            .baseUnit("seconds")
            .description(description)
            .register(meterRegistry);
    }

    /**
     * Example: the flag and the keystore load fine, the relying-party read throws, and the
     * asserting-party read returns T. The relying-party counter increments and its two gauges keep
     * their old values, while asserting-party expiry becomes T and its last success becomes the
     * current clock second.
     */
    void refresh() {
        // Failures are counted per source; a failing party keeps its last value
        // while the other party is still updated.
        boolean enabled;
        // Every step catches Throwable, because any exception leaving a scheduleWithFixedDelay
        // task would cancel all later runs.
        try {
            enabled = loadConfigService.loadValueBooleanPrimitive("dravanix.saml.enabled");
            succeeded(config);
        } catch (Throwable t) {
            failed(config, t);
            // The enabled state is unknown here, so all four gauges keep their previous values.
            return;
        }
        // Disabled SAML resets every gauge to NaN so old expiry times stop being reported. The
        // keystore and parties are not read, so their failing flags keep their state.
        if (!enabled) {
            relyingPartyExpiry = Double.NaN;
            assertingPartyExpiry = Double.NaN;
            relyingPartyLastSuccess = Double.NaN;
            assertingPartyLastSuccess = Double.NaN;
            return;
        }
        KeyStore keyStore;
        try {
            keyStore = samlKeyStoreService.retrieveSamlKeyStore();
            succeeded(keystore);
        } catch (Throwable t) {
            failed(keystore, t);
            // Neither party can be read without the keystore, so both keep their previous values.
            return;
        }
        double relyingParty = read(SamlCertificateType.RELYING_PARTY, keyStore, relyingPartySource);
        // read() uses NaN to signal a failure, and a real notAfter converted from epoch seconds is
        // never NaN.
        if (!Double.isNaN(relyingParty)) {
            relyingPartyExpiry = relyingParty;
            relyingPartyLastSuccess = clock.instant().getEpochSecond();
        }
        double assertingParty = read(SamlCertificateType.ASSERTING_PARTY, keyStore, assertingPartySource);
        if (!Double.isNaN(assertingParty)) {
            assertingPartyExpiry = assertingParty;
            assertingPartyLastSuccess = clock.instant().getEpochSecond();
        }
    }

    /**
     * Any Throwable counts as a failure of this source, including the NullPointerException from a
     * null certificate.
     */
    private double read(SamlCertificateType type, KeyStore keyStore, Source source) {
        try {
            double timestamp = samlCredentialsResolver.getCertificate(type, keyStore).getNotAfter().toInstant().getEpochSecond();
            succeeded(source);
            return timestamp;
        } catch (Throwable t) {
            failed(source, t);
            return Double.NaN;
        }
    }

    /**
     * Recovery is logged once, on the first success after a failure; a success with no earlier
     * failure logs nothing.
     */
    private void succeeded(Source source) {
        if (source.failing) {
            source.failing = false;
            log.info("Reading the SAML {} for certificate expiry recovered", source.name);
        }
    }

    private void failed(Source source, Throwable t) {
        if (scheduler.isShutdown()) {
            // shutdownNow() interrupts an in-flight refresh; that failure is the
            // close() being performed, not an operational problem.
            return;
        }
        // The counter grows on every failure, and only the log level depends on the failing flag.
        source.failures.increment();
        // WARN on the first failure only; further failures are logged at DEBUG
        if (source.failing) {
            log.debug("Reading the SAML {} for certificate expiry failed again", source.name, t);
        } else {
            source.failing = true;
            log.warn("Reading the SAML {} for certificate expiry failed; keeping last value", source.name, t);
        }
    }

    @Override
    public void close() {
        // No new run starts after this, and a run in progress is interrupted rather than awaited.
        scheduler.shutdownNow();
    }
}
