/*
 * Runs every IStartupInitializer bean once, in @Order, while this bean is created, so beans that
 * depend on "startupInitializerManager" find the steps' work done. Each step is called through its
 * bean inside a transaction, which a transactional step joins: the pool's connections do not
 * commit by themselves, so a plain JDBC step's writes would otherwise be lost. A failing step
 * rolls back and stops the start.
 */
package com.dravanix.server.init;

import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ClassUtils;

@Log4j2
@Component("startupInitializerManager")
@RequiredArgsConstructor
public class StartupInitializerManager implements InitializingBean {

    private final ObjectProvider<IStartupInitializer> startupInitializers;
    private final PlatformTransactionManager transactionManager;

    @Override
    public void afterPropertiesSet() {
        startupInitializers.orderedStream().forEach(this::run);
    }

    private void run(IStartupInitializer initializer) {
        String name = ClassUtils.getUserClass(initializer).getSimpleName();
        if (!initializer.enabled()) {
            log.info("Startup initializer {} is not enabled, skipping it", name);
            return;
        }
        log.info("Running startup initializer {}", name);
        new TransactionTemplate(transactionManager).executeWithoutResult(_ -> {
            try {
                initializer.init();
            } catch (IOException e) {
                throw new UncheckedIOException("Startup initializer " + name + " failed", e);
            }
        });
    }
}
