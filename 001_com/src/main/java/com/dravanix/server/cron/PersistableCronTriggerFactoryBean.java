/*
 * A cron trigger factory whose trigger can be persisted: Spring's factory puts the JobDetail
 * object into the trigger's job data map, which a persistent job store could not serialize, so
 * this one takes it out again. The trigger still names its job by key.
 */
package com.dravanix.server.cron;

import java.text.ParseException;

import org.springframework.scheduling.quartz.CronTriggerFactoryBean;

public class PersistableCronTriggerFactoryBean extends CronTriggerFactoryBean {

    /**
     * The key under which CronTriggerFactoryBean stores the JobDetail.
     */
    static final String JOB_DETAIL_KEY = "jobDetail";

    @Override
    public void afterPropertiesSet() throws ParseException {
        super.afterPropertiesSet();
        // The built trigger shares this map, so removing the entry here removes it there.
        getJobDataMap().remove(JOB_DETAIL_KEY);
    }
}
