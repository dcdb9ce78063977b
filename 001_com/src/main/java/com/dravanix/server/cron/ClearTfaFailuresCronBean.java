/*
 * Clears the two-factor counters on the schedule dravanix.tfa.lists.cron.expression: the failed
 * code entries and the sent SMS per user, which dravanix.tfa.code.max.count.failures and
 * dravanix.tfa.code.max.count.sms cap until the next run.
 */
package com.dravanix.server.cron;

import com.dravanix.server.twofactorauthentication.TwoFactorAuthenticator;

import lombok.RequiredArgsConstructor;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class ClearTfaFailuresCronBean extends AbstractExecuteCronBean {

    private final TwoFactorAuthenticator twoFactorAuthenticator;

    @Override
    public void doExecute() {
        twoFactorAuthenticator.clearLists();
    }
}
