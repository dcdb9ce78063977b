/*
 * Makes facts about the Hibernate dialect in use available where no bean can be injected, such as
 * the default methods of repository interfaces. Once all singletons exist it reads the dialect of
 * the entity manager factory and publishes its limit on the number of values in an IN list. A
 * dialect without such a limit, like the MySQL dialect spoken to MariaDB here, reports 0; chunked
 * queries then use DEFAULT_IN_EXPRESSION_COUNT_LIMIT, which is also the value before the bean is
 * initialised.
 */
package com.dravanix.server.persistence;

import jakarta.persistence.EntityManagerFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Log4j2
public class DialectInformationHelper implements SmartInitializingSingleton {

    /**
     * Values per IN list when the dialect sets no limit of its own.
     */
    public static final int DEFAULT_IN_EXPRESSION_COUNT_LIMIT = 1000;

    private static volatile int inExpressionCountLimit = DEFAULT_IN_EXPRESSION_COUNT_LIMIT;

    private final EntityManagerFactory entityManagerFactory;

    /**
     * Reads the dialect only now, since the entity manager factory may still be bootstrapping in
     * the background while singletons are created.
     */
    @Override
    public void afterSingletonsInstantiated() {
        final Dialect dialect = entityManagerFactory.unwrap(SessionFactoryImplementor.class)
                .getJdbcServices()
                .getDialect();
        final int dialectLimit = dialect.getInExpressionCountLimit();
        inExpressionCountLimit = dialectLimit > 0 ? dialectLimit : DEFAULT_IN_EXPRESSION_COUNT_LIMIT;
        log.debug("Dialect {} limits IN lists to {} values, using chunks of {}",
                dialect.getClass().getSimpleName(), dialectLimit, inExpressionCountLimit);
    }

    /**
     * The largest number of values to put into one IN list; always positive.
     */
    public static int getInExpressionCountLimit() {
        return inExpressionCountLimit;
    }
}
