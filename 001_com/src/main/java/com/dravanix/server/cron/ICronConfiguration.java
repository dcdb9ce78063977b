/*
 * The two helpers a cron configuration pairs its jobs and triggers with: a durable Quartz job
 * definition for a job class under a name, and a cron trigger that fires that job on an
 * expression (second, minute, hour, day of month, month, day of week, in the server's time zone).
 */
package com.dravanix.server.cron;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

public interface ICronConfiguration {

    /**
     * The job is durable, since the scheduler registers the job definitions before the triggers
     * that fire them.
     */
    default JobDetailFactoryBean getJobDetailFactoryBean(Class<? extends Job> jobClass, String name) {
        JobDetailFactoryBean jobDetailFactoryBean = new JobDetailFactoryBean();
        jobDetailFactoryBean.setJobClass(jobClass);
        jobDetailFactoryBean.setName(name);
        jobDetailFactoryBean.setDurability(true);
        return jobDetailFactoryBean;
    }

    /**
     * The trigger takes the name of its bean. An expression Quartz cannot parse fails the creation
     * of that bean.
     */
    default PersistableCronTriggerFactoryBean getCronTriggerFactoryBean(JobDetail jobDetail, String cronExpression) {
        PersistableCronTriggerFactoryBean cronTriggerFactoryBean = new PersistableCronTriggerFactoryBean();
        cronTriggerFactoryBean.setJobDetail(jobDetail);
        cronTriggerFactoryBean.setCronExpression(cronExpression);
        return cronTriggerFactoryBean;
    }
}
