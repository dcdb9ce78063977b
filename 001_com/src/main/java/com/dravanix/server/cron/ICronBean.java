/*
 * The contract of a scheduled job: whether it may run at all, and the work it does when it runs.
 * The job base classes decide around doExecute whether and how a run goes ahead.
 */
package com.dravanix.server.cron;

public interface ICronBean {

    /**
     * Whether the job may run; a disabled job skips its runs.
     */
    boolean isEnabled();

    /**
     * The work of one run.
     */
    void doExecute();
}
