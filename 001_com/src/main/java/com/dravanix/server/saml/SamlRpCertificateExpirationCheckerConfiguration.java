/*
 * Spring configuration that builds the SAML relying-party certificate expiration checker from the
 * config, keystore, credentials, user-repository and notification services, schedules its check
 * daily as a Quartz job, and builds the expiry-metrics component with its own scheduler. With
 * proxyBeanMethods set to false the bean methods are not intercepted, so calling one from another
 * would build a second instance; none does so.
 */
package com.dravanix.server.saml;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSamlRpCertificateExpirationService;
import com.dravanix.server.cron.CheckSamlRpCertificateExpiration;
import com.dravanix.server.cron.ICronConfiguration;
import com.dravanix.server.cron.PersistableCronTriggerFactoryBean;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.domain.saml.infrastructure.SamlCredentialsResolver;
import com.dravanix.server.security.domain.saml.infrastructure.SamlKeyStoreService;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.RequiredArgsConstructor;

import org.quartz.JobDetail;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;

@Configuration(proxyBeanMethods = false)
@RequiredArgsConstructor
public class SamlRpCertificateExpirationCheckerConfiguration implements ICronConfiguration {

    /**
     * The checker is built directly from the five injected services, in the order its constructor
     * takes them.
     */
    @Bean
    public CheckSamlRpCertificateExpiration samlRpCertificateExpirationChecker(
        LoadConfigService loadConfigService,
        SamlKeyStoreService samlKeyStoreService,
        SamlCredentialsResolver samlCredentialsResolver,
        IUserRepository userRepository,
        NotifyAboutSamlRpCertificateExpirationService notifyAboutSamlRpCertificateExpirationService
    ) {
        return new CheckSamlRpCertificateExpiration(
                loadConfigService,
                samlKeyStoreService,
                samlCredentialsResolver,
                userRepository,
                notifyAboutSamlRpCertificateExpirationService);
    }

    /**
     * The check warns on the exact days 14, 7 and 1 before expiry, so it runs once a day, at 06:00.
     */
    @Bean
    MethodInvokingJobDetailFactoryBean samlRpCertificateExpirationCheckerJob(CheckSamlRpCertificateExpiration samlRpCertificateExpirationChecker) {
        MethodInvokingJobDetailFactoryBean job = new MethodInvokingJobDetailFactoryBean();
        job.setTargetObject(samlRpCertificateExpirationChecker);
        job.setTargetMethod("doExecute");
        job.setConcurrent(false);
        return job;
    }

    @Bean
    PersistableCronTriggerFactoryBean samlRpCertificateExpirationCheckerTrigger(
        @Qualifier("samlRpCertificateExpirationCheckerJob") JobDetail samlRpCertificateExpirationCheckerJob
    ) {
        return getCronTriggerFactoryBean(samlRpCertificateExpirationCheckerJob, "0 0 6 * * ?");
    }

    /**
     * A single-threaded scheduler on a virtual thread dedicated to the SAML
     * certificate expiry refresh; it is shut down when the bean is closed.
     */
    @Bean(destroyMethod = "close")
    @Lazy(false)
    SamlCertificateExpiryMetrics samlCertificateExpiryMetrics(
        LoadConfigService loadConfigService,
        SamlKeyStoreService samlKeyStoreService,
        SamlCredentialsResolver samlCredentialsResolver,
        MeterRegistry meterRegistry
    ) {
        // The executor has one thread, so two refresh runs never overlap. Virtual threads are
        // named with this prefix and a counter starting at 0.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofVirtual().name("dravanix-vt-saml-cert-expiry-", 0).factory());
        SamlCertificateExpiryMetrics metrics = new SamlCertificateExpiryMetrics(
                loadConfigService,
                samlKeyStoreService,
                samlCredentialsResolver,
                meterRegistry,
                scheduler,
                Clock.systemUTC());
        // start() runs inside the factory method, and @Lazy(false) creates this bean at context
        // startup, so the gauges exist and the first refresh is scheduled even if no other bean
        // depends on the metrics.
        metrics.start();
        return metrics;
    }

}
