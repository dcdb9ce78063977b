/*
 * Clears the captcha state on the schedule dravanix.captcha.clear.blacklist.interval: the failed
 * login counts (the blacklist), the whitelist, pending and solved captchas and the exemptions, so
 * that past failures stop asking for a captcha.
 */
package com.dravanix.server.cron;

import com.dravanix.server.manager.captcha.ICaptchaManager;

import lombok.RequiredArgsConstructor;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class ClearCaptchaBlackListCronBean extends AbstractExecuteCronBean {

    private final ICaptchaManager captchaManager;

    @Override
    public void doExecute() {
        captchaManager.clearLists();
    }
}
