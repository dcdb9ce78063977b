/*
 * Sets up Spring Session support. It always registers the session revocation filter and the
 * session event publisher. The nested configuration, active only for the JDBC store, tunes the
 * JDBC repository in two ways: customizers replace its update and cleanup SQL and switch attribute
 * writes to MySQL upserts, and a post-processor wraps the finished repository in access-time
 * throttling and error counting. Beside these it starts a periodic row count metric and gives
 * session work its own converter and transaction template.
 */
package com.dravanix.webui.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.filter.SessionRevocationFilter;
import com.dravanix.server.persistence.user.IUserRepository;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.core.serializer.support.SerializingConverter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.session.config.SessionRepositoryCustomizer;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;
import org.springframework.session.jdbc.MySqlJdbcIndexedSessionRepositoryCustomizer;
import org.springframework.session.jdbc.config.annotation.web.http.EnableJdbcHttpSession;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring Session beans. The JDBC session store is configured only when {@code spring.session.store-type} is
 * {@code jdbc}.
 */
@Configuration(proxyBeanMethods = false)
public class SessionConfiguration {

    @Bean
    public FilterRegistrationBean<SessionRevocationFilter> sessionRevocationFilter(@Lazy IUserRepository userRepository) {
        FilterRegistrationBean<SessionRevocationFilter> sessionRevocationFilter =
                new FilterRegistrationBean<>(new SessionRevocationFilter(userRepository));

        // Filter order is ascending, so this offset from the highest precedence places the filter
        // ahead of any filter with a larger order value.
        sessionRevocationFilter.setOrder(Ordered.HIGHEST_PRECEDENCE + 53);
        return sessionRevocationFilter;
    }

    /**
     * Publishes servlet session creation and destruction as application events.
     */
    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {
        return new HttpSessionEventPublisher();
    }

    /**
     * Everything below exists only when spring.session.store-type is jdbc; with other stores, only
     * the two beans above are registered.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(name = "spring.session.store-type", havingValue = "jdbc")
    @EnableJdbcHttpSession
    static class JdbcSessionConfiguration {
        /**
         * Wraps the JDBC session repository so that access time writes are throttled per
         * {@code dravanix.session.accesstime.throttle.seconds} and session repository errors are counted.
         */
        @Bean
        static BeanPostProcessor sessionRepositoryDecoratorPostProcessor(
            ObjectProvider<LoadConfigService> loadConfigService,
            ObjectProvider<MeterRegistry> meterRegistry
        ) {
            // The bean method is static, so the post-processor can be created without
            // instantiating this configuration early. Its dependencies come through ObjectProvider
            // and are resolved only when the session repository is processed.
            return new BeanPostProcessor() {
                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName) {
                    // Matching both bean name and type limits the wrapping to the one repository
                    // bean. Throttling is the inner layer and error counting the outer one, so
                    // errors from the throttling layer are counted too.
                    if ("sessionRepository".equals(beanName) && bean instanceof JdbcIndexedSessionRepository repository) {
                        // Read once when the repository is wrapped; a later change to this setting
                        // does not reach the existing wrapper.
                        long throttleSeconds = loadConfigService.getObject()
                                .loadValueLongPrimitive("dravanix.session.accesstime.throttle.seconds");
                        return new ErrorCountingSessionRepository(
                            new AccessTimeThrottlingJdbcSessionRepository(
                                repository,
                                Duration.ofSeconds(throttleSeconds)
                            ),
                            meterRegistry.getObject()
                        );
                    }
                    // Every other bean passes through unchanged.
                    return bean;
                }
            };
        }

        /**
         * Exposes the session table row count as a metric, counted every five minutes on a virtual thread.
         */
        @Bean
        @Lazy(false)
        SessionStoreRowCount sessionStoreRowCount(DataSource dataSource, MeterRegistry meterRegistry) {
            // One virtual thread runs the count; thread names start with "dravanix-vt-session-rows-"
            // followed by a counter from 0.
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(
                Thread.ofVirtual().name("dravanix-vt-session-rows-", 0).factory()
            );
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            // A ten-second query timeout keeps a slow count from holding the scheduler thread
            // indefinitely.
            jdbcTemplate.setQueryTimeout(10);
            SessionStoreRowCount sessionStoreRowCount = new SessionStoreRowCount(
                jdbcTemplate,
                meterRegistry,
                executorService,
                Duration.ofMinutes(5)
            );
            // Scheduling starts before the bean is returned. @Lazy(false) makes this happen at
            // startup even when beans are lazy by default.
            sessionStoreRowCount.start();
            return sessionStoreRowCount;
        }

        /**
         * Converts session attributes with Java serialization, deserializing with the application class loader.
         */
        @Bean
        public ConversionService springSessionConversionService(ApplicationContext applicationContext) {
            // The conversion service contains only these two converters, which cover objects to
            // bytes and back.
            GenericConversionService conversionService = new GenericConversionService();
            conversionService.addConverter(Object.class, byte[].class, new SerializingConverter());
            // Deserializing with the application context's class loader lets stored session
            // attributes resolve to the application's own classes.
            conversionService.addConverter(byte[].class, Object.class, new DeserializingConverter(applicationContext.getClassLoader()));
            return conversionService;
        }

        /**
         * Writes session attributes as MySQL upserts.
         */
        @Bean
        public SessionRepositoryCustomizer<JdbcIndexedSessionRepository> upsertSessionAttributeCustomizer() {
            return new MySqlJdbcIndexedSessionRepositoryCustomizer();
        }

        /**
         * GREATEST keeps LAST_ACCESS_TIME and EXPIRY_TIME from ever moving back in time on a session update.
         */
        @Bean
        public SessionRepositoryCustomizer<JdbcIndexedSessionRepository> monotonicAccessTimeCustomizer() {
            return jdbcIndexedSessionRepository -> {
                // %TABLE_NAME% is replaced by the repository with its configured table name. If a
                // stored LAST_ACCESS_TIME is 1000 and an update brings 900, the column stays 1000;
                // EXPIRY_TIME is treated the same way.
                jdbcIndexedSessionRepository.setUpdateSessionQuery("""
                    UPDATE %TABLE_NAME%
                    SET SESSION_ID = ?,
                        LAST_ACCESS_TIME = GREATEST(LAST_ACCESS_TIME, ?),
                        MAX_INACTIVE_INTERVAL = ?,
                        EXPIRY_TIME = GREATEST(EXPIRY_TIME, ?),
                        PRINCIPAL_NAME = ?
                    WHERE PRIMARY_ID = ?
                    """);
            };
        }

        /**
         * Caps the number of expired sessions deleted per cleanup run; later runs work through any backlog.
         */
        @Bean
        public SessionRepositoryCustomizer<JdbcIndexedSessionRepository> boundedExpiredSessionCleanupCustomizer() {
            return jdbcIndexedSessionRepository -> {
                // DELETE with LIMIT is MySQL syntax. With 1200 expired rows, successive runs
                // delete 500, 500 and then 200.
                jdbcIndexedSessionRepository.setDeleteSessionsByExpiryTimeQuery("""
                    DELETE FROM %TABLE_NAME%
                    WHERE EXPIRY_TIME < ?
                    LIMIT 500
                    """);
            };
        }

        /**
         * Runs Spring Session's work in a new READ_COMMITTED transaction.
         * defaultCandidate = false prevents this bean being used for other injection points.
         */
        @Bean(defaultCandidate = false)
        public TransactionOperations springSessionTransactionOperations(PlatformTransactionManager transactionManager) {
            TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
            // REQUIRES_NEW suspends any caller transaction, so session writes commit or roll back
            // on their own.
            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
            return transactionTemplate;
        }
    }
}
