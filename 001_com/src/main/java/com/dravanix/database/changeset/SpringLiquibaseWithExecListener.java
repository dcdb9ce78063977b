/*
 * Runs the Liquibase update when Spring initialises the bean, with XML change log validation
 * switched off for that run only. Every Liquibase instance the parent creates gets the configured
 * ChangeExecListener before it runs. When exitAfterLiquibase is set, the process exits with status
 * 0 after a successful update.
 */
package com.dravanix.database.changeset;

import java.sql.Connection;
import java.util.Map;
import java.util.function.IntConsumer;

import liquibase.GlobalConfiguration;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class SpringLiquibaseWithExecListener extends SpringLiquibase {

    private final ChangeExecListener changeExecListener;
    private final boolean exitAfterLiquibase;
    /**
     * Called with the exit status; the public constructor uses System::exit, while the
     * package-private one accepts any consumer.
     */
    private final IntConsumer exit;

    public SpringLiquibaseWithExecListener(final ChangeExecListener changeExecListener, final boolean exitAfterLiquibase) {
        this(changeExecListener, exitAfterLiquibase, System::exit);
    }

    SpringLiquibaseWithExecListener(final ChangeExecListener changeExecListener, final boolean exitAfterLiquibase, final IntConsumer exit) {
        this.changeExecListener = changeExecListener;
        this.exitAfterLiquibase = exitAfterLiquibase;
        this.exit = exit;
    }

    @Override
    public void afterPropertiesSet() throws LiquibaseException {
        try {
            // The child scope turns off XML validation only while runUpdate runs; the setting does
            // not outlast the call.
            Scope.child(Map.of(GlobalConfiguration.VALIDATE_XML_CHANGELOG_FILES.getKey(), false), this::runUpdate);
            // Reached only after the update returned normally; a failed update throws instead of
            // exiting.
            if (exitAfterLiquibase) {
                log.info("Database upgrade finished. The application exits now.");
                exit.accept(0);
            }
        } catch (final LiquibaseException e) {
            // LiquibaseException passes through unchanged, and any other exception from
            // Scope.child is wrapped so callers see only LiquibaseException.
            throw e;
        } catch (final Exception e) {
            throw new LiquibaseException(e);
        }
    }

    /**
     * Wraps the parent's initialisation as a callback that Scope.child can run, and that a
     * subclass can override.
     */
    protected void runUpdate() throws LiquibaseException {
        super.afterPropertiesSet();
    }

    @Override
    protected Liquibase createLiquibase(final Connection connection) throws LiquibaseException {
        final Liquibase liquibase = super.createLiquibase(connection);
        // The parent calls this while running the update, so the listener is in place before any
        // change set executes.
        liquibase.setChangeExecListener(changeExecListener);
        return liquibase;
    }
}
