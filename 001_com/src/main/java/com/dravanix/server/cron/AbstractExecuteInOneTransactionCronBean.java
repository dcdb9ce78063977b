/*
 * Base of the cron jobs whose whole run is one transaction: doExecute runs
 * doExecuteInOneTransaction under the propagation getJobTransactionDefinition gives, by default a
 * transaction of its own. A failure rolls back everything the run did.
 */
package com.dravanix.server.cron;

import org.springframework.transaction.TransactionDefinition;

public abstract class AbstractExecuteInOneTransactionCronBean extends AbstractExecuteCronBean {

    protected AbstractExecuteInOneTransactionCronBean() {
        super();
    }

    protected AbstractExecuteInOneTransactionCronBean(int maxJitterSeconds) {
        super(maxJitterSeconds);
    }

    /**
     * The work of one run, inside the transaction.
     */
    public abstract void doExecuteInOneTransaction();

    /**
     * A propagation constant of TransactionDefinition.
     */
    protected int getJobTransactionDefinition() {
        return TransactionDefinition.PROPAGATION_REQUIRES_NEW;
    }

    @Override
    public void doExecute() {
        executeInTransaction(this::doExecuteInOneTransaction, getJobTransactionDefinition());
    }
}
