/*
 * Registers the server's scheduled background jobs with Spring as pairs of Quartz job definitions
 * and cron triggers. Each job bean method passes a job class and a name string to
 * getJobDetailFactoryBean. The matching trigger bean receives the resulting JobDetail through a
 * @Qualifier equal to the job method's name. It then binds that JobDetail to an expression with
 * getCronTriggerFactoryBean, and the expression is usually read from a configuration key through
 * LoadConfigService. Both helpers come from ICronConfiguration, since this class declares neither.
 * Besides the pairs, the class provides one outbound OkHttpClient, and the pairs share no state:
 * wiring depends only on bean names matching qualifiers.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.application.OutboundHttpClientProvider;
import com.dravanix.dataroom.domain.filecontent.infrastructure.ReviewFileCronBean;
import com.dravanix.reporting.domain.dataroom.infrastructure.AggregateFileSharedNotificationsCronBean;
import com.dravanix.server.notification.SendReliableEmailBean;
import com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronBean;
import com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersExceededNotificationCronBean;
import com.dravanix.storage.StorageCleanupCronBean;
import com.dravanix.storage.StorageOrphanedFilesCleanupCronBean;
import com.dravanix.storage.StorageUploadsCleanupCronBean;

import okhttp3.OkHttpClient;

import org.quartz.JobDetail;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

/**
 * Spring calls the bean methods reflectively and no code here calls them, which is what the
 * suppression covers. With proxyBeanMethods disabled, a bean method called directly would build a
 * fresh object rather than return the container's instance, so every dependency arrives as a
 * method parameter instead.
 */
@SuppressWarnings("unused")
@Configuration(proxyBeanMethods = false)
public class CronConfiguration implements ICronConfiguration {


    @Bean
    PersistableCronTriggerFactoryBean transferCacheCleanUpCronBeanTrigger(
            @Qualifier("transferCacheCleanUpCronBeanJob") JobDetail transferCacheCleanUpCronBeanJob,
            LoadConfigService loadConfigService) {
        // The expression string is read once, when this bean is created. A later change to the
        // configuration value does not reach this trigger through this method.
        return getCronTriggerFactoryBean(transferCacheCleanUpCronBeanJob,
                loadConfigService.loadValueString("dravanix.transfer.cache.cleanup.cron"));
    }

    /**
     * Job beans take no parameters. The class is the job implementation and the string travels
     * with it into getJobDetailFactoryBean, so rename both together when a job is moved.
     */
    @Bean
    JobDetailFactoryBean transferCacheCleanUpCronBeanJob() {
        return getJobDetailFactoryBean(TransferCacheCleanUpCronBean.class, "transferCacheCleanUpCronBean");
    }

    /**
     * The captcha blacklist schedule comes from a key ending in interval. Its value is still
     * handed to getCronTriggerFactoryBean exactly like the cron keys.
     */
    @Bean
    PersistableCronTriggerFactoryBean clearCaptchaBlackListTrigger(
            @Qualifier("clearCaptchaBlackListCronJob") JobDetail clearCaptchaBlackListCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(clearCaptchaBlackListCronJob,
                loadConfigService.loadValueString("dravanix.captcha.clear.blacklist.interval"));
    }

    @Bean
    JobDetailFactoryBean clearCaptchaBlackListCronJob() {
        return getJobDetailFactoryBean(ClearCaptchaBlackListCronBean.class, "clearCaptchaBlackListCronBean");
    }

    /**
     * The Entra secret expiry check has its own key, so its frequency can be tuned without
     * touching any other job.
     */
    @Bean
    PersistableCronTriggerFactoryBean checkEntraSecretExpirationTrigger(
            @Qualifier("checkEntraSecretExpirationCronJob") JobDetail checkEntraSecretExpirationCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(checkEntraSecretExpirationCronJob,
                loadConfigService.loadValueString("dravanix.integrations.microsoft.entra.secretexpiry.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean checkEntraSecretExpirationCronJob() {
        return getJobDetailFactoryBean(CheckEntraSecretExpirationCronBean.class, "checkEntraSecretExpirationCronBean");
    }

    /**
     * The key for the TFA failure clearing names lists, not failures. Search for it by that
     * spelling when changing the schedule.
     */
    @Bean
    PersistableCronTriggerFactoryBean clearTfaFailuresTrigger(
            @Qualifier("clearTfaFailuresCronJob") JobDetail clearTfaFailuresCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(clearTfaFailuresCronJob,
                loadConfigService.loadValueString("dravanix.tfa.lists.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean clearTfaFailuresCronJob() {
        return getJobDetailFactoryBean(ClearTfaFailuresCronBean.class, "clearTfaFailuresCronBean");
    }

    /**
     * Expired OAuth2 authorization cleanup reads its own key. The job class sits in this package,
     * unlike the imported job classes.
     */
    @Bean
    PersistableCronTriggerFactoryBean expiredOAuth2AuthorizationCleanupTrigger(
            @Qualifier("expiredOAuth2AuthorizationCleanupCronJob") JobDetail expiredOAuth2AuthorizationCleanupCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(expiredOAuth2AuthorizationCleanupCronJob,
                loadConfigService.loadValueString("dravanix.oauth2.authorization.cleanup.cron"));
    }

    @Bean
    JobDetailFactoryBean expiredOAuth2AuthorizationCleanupCronJob() {
        return getJobDetailFactoryBean(ExpiredOAuth2AuthorizationCleanupCronBean.class, "expiredOAuth2AuthorizationCleanupCronBean");
    }

    /**
     * reviewingTrigger and reviewingFileTrigger both read dravanix.reviewing.cron.expression, so the
     * two review jobs always fire on the same schedule. Giving one separate timing needs a new key
     * in one of the two methods.
     */
    @Bean
    PersistableCronTriggerFactoryBean reviewingTrigger(
            @Qualifier("reviewingCronJob") JobDetail reviewingCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(reviewingCronJob, loadConfigService.loadValueString("dravanix.reviewing.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean reviewingCronJob() {
        return getJobDetailFactoryBean(ReviewCronBean.class, "reviewCronBean");
    }

    @Bean
    PersistableCronTriggerFactoryBean reviewingFileTrigger(
            @Qualifier("reviewingFileCronJob") JobDetail reviewingFileCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(reviewingFileCronJob, loadConfigService.loadValueString("dravanix.reviewing.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean reviewingFileCronJob() {
        return getJobDetailFactoryBean(ReviewFileCronBean.class, "reviewFileCronBean");
    }

    /**
     * Trial period expiration and the trial period reminder below use different keys, so their
     * schedules are independent of each other.
     */
    @Bean
    PersistableCronTriggerFactoryBean trialPeriodExpirationTrigger(
            @Qualifier("trialPeriodExpirationCronJob") JobDetail trialPeriodExpirationCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(trialPeriodExpirationCronJob,
                loadConfigService.loadValueString("dravanix.trial.period.notification.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean trialPeriodExpirationCronJob() {
        return getJobDetailFactoryBean(TrialPeriodNotificationCronBean.class, "trialPeriodNotificationCronBean");
    }

    /**
     * The two Outlook update jobs, notification and current version, read separate keys and can
     * run at different frequencies.
     */
    @Bean
    PersistableCronTriggerFactoryBean outlookUpdateNotificationTrigger(
            @Qualifier("outlookUpdateNotificationCronJob") JobDetail outlookUpdateNotificationCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(outlookUpdateNotificationCronJob,
                loadConfigService.loadValueString("dravanix.outlook.update.notification.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean outlookUpdateNotificationCronJob() {
        return getJobDetailFactoryBean(OutlookUpdateNotificationCronBean.class, "outlookUpdateNotificationCronBean");
    }

    @Bean
    PersistableCronTriggerFactoryBean outlookUpdateCurrentVersionTrigger(
            @Qualifier("outlookUpdateCurrentVersionCronJob") JobDetail outlookUpdateCurrentVersionCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(outlookUpdateCurrentVersionCronJob,
                loadConfigService.loadValueString("dravanix.outlook.update.version.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean outlookUpdateCurrentVersionCronJob() {
        return getJobDetailFactoryBean(OutlookUpdateCurrentVersionCronBean.class, "outlookUpdateCurrentVersionCronBean");
    }

    /**
     * defaultCandidate = false keeps this client out of by-type autowiring, so a plain
     * OkHttpClient injection point does not receive it. A consumer must select it by name, for
     * example with the qualifier outlookVersionHttpClient. Nothing in this class ties it to the
     * Outlook jobs beyond its placement.
     */
    @Bean(defaultCandidate = false)
    OkHttpClient outlookVersionHttpClient(OutboundHttpClientProvider httpClients) {
        return httpClients.build();
    }

    /**
     * The parameter name says trialPeriodExpirationCronJob, yet the qualifier picks
     * trialPeriodReminderCronJob. This trigger therefore schedules TrialPeriodReminderCronBean,
     * and trialPeriodExpirationTrigger keeps its own job.
     */
    @Bean
    PersistableCronTriggerFactoryBean trialPeriodReminderTrigger(
            @Qualifier("trialPeriodReminderCronJob") JobDetail trialPeriodExpirationCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(trialPeriodExpirationCronJob,
                loadConfigService.loadValueString("dravanix.trialperiod.reminder.interval"));
    }

    @Bean
    JobDetailFactoryBean trialPeriodReminderCronJob() {
        return getJobDetailFactoryBean(TrialPeriodReminderCronBean.class, "trialPeriodReminderCronBean");
    }

    /**
     * Two license notification jobs follow, one general and one with Bestandskunden in its key and
     * class. They read separate keys, so their schedules can differ.
     */
    @Bean
    PersistableCronTriggerFactoryBean maxLicensedSecuRoomsUsersExceededNotificationTrigger(
            @Qualifier("maxLicensedSecuRoomsUsersExceededNotificationCronJob") JobDetail
                    maxLicensedSecuRoomsUsersExceededNotificationCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(maxLicensedSecuRoomsUsersExceededNotificationCronJob,
                loadConfigService.loadValueString("dravanix.max.licensed.securooms.users.exceeded.notify.interval"));
    }

    @Bean
    JobDetailFactoryBean maxLicensedSecuRoomsUsersExceededNotificationCronJob() {
        return getJobDetailFactoryBean(
                MaxLicensedSecuRoomsUsersExceededNotificationCronBean.class, "maxLicensedSecuRoomsUsersExceededNotificationCronBean");
    }

    /**
     * The trigger method name and the job qualifier are spelled differently. The trigger's bean
     * name is this method name as written, and only the qualifier decides which job is attached.
     */
    @Bean
    PersistableCronTriggerFactoryBean maxLicensedSecuRoomsUsersExceededBetandskundenNotificationTrigger(
            @Qualifier("maxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronJob") JobDetail
                    maxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(maxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronJob,
                loadConfigService.loadValueString("dravanix.max.licensed.securooms.users.exceeded.bestandskunden.notify.interval"));
    }

    @Bean
    JobDetailFactoryBean maxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronJob() {
        return getJobDetailFactoryBean(
                MaxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronBean.class, "maxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronBean");
    }

    /**
     * Keys ending in interval, as here, feed the same getCronTriggerFactoryBean parameter as keys
     * ending in cron.expression. Their values must therefore be in whatever expression format that
     * helper accepts.
     */
    @Bean
    PersistableCronTriggerFactoryBean storageCleanupTrigger(
            @Qualifier("storageCleanupJob") JobDetail storageCleanupJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(storageCleanupJob,
                loadConfigService.loadValueString("dravanix.delivery.cleanup.interval"));
    }

    @Bean
    JobDetailFactoryBean storageCleanupJob() {
        return getJobDetailFactoryBean(StorageCleanupCronBean.class,"storageCleanupCronBean");
    }

    /**
     * The orphaned-files, uploads and committed-ticket cleanups each read a separate key, so the
     * storage jobs do not share timing with storageCleanupTrigger.
     */
    @Bean
    PersistableCronTriggerFactoryBean storageOrphanedFilesCleanupTrigger(
            @Qualifier("storageOrphanedFilesCleanupJob") JobDetail storageOrphanedFilesCleanupJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(storageOrphanedFilesCleanupJob,
                loadConfigService.loadValueString("dravanix.delivery.fileCleanUp.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean storageOrphanedFilesCleanupJob() {
        return getJobDetailFactoryBean(StorageOrphanedFilesCleanupCronBean.class,"storageOrphanedFilesCleanupCronBean");
    }

    @Bean
    PersistableCronTriggerFactoryBean storageUploadsCleanupTrigger(
            @Qualifier("storageUploadsCleanupJob") JobDetail storageUploadsCleanupJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(storageUploadsCleanupJob,
                loadConfigService.loadValueString("dravanix.storage.uploads.cleanup.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean storageUploadsCleanupJob() {
        return getJobDetailFactoryBean(StorageUploadsCleanupCronBean.class,"storageUploadsCleanupCronBean");
    }

    /**
     * The committed upload ticket cleanup reads a delivery key ending in committed.interval,
     * distinct from the dravanix.delivery.cleanup.interval used by storageCleanupTrigger.
     */
    @Bean
    PersistableCronTriggerFactoryBean committedUploadTicketCleanupTrigger(
            @Qualifier("committedUploadTicketCleanupJob") JobDetail committedUploadTicketCleanupJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(committedUploadTicketCleanupJob,
                loadConfigService.loadValueString("dravanix.delivery.cleanup.committed.interval"));
    }

    @Bean
    JobDetailFactoryBean committedUploadTicketCleanupJob() {
        return getJobDetailFactoryBean(CommittedUploadTicketCleanupCronBean.class,"committedUploadTicketCleanupCronBean");
    }

    /**
     * Sending reliable email and cleaning up failed email notifications use separate keys. Retry
     * frequency and cleanup frequency can be set apart.
     */
    @Bean
    PersistableCronTriggerFactoryBean reliableEmailSendTrigger(
            @Qualifier("reliableEmailSendJob") JobDetail reliableEmailSendJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(reliableEmailSendJob,
                loadConfigService.loadValueString("dravanix.email.reliable.retry.interval"));
    }

    @Bean
    JobDetailFactoryBean reliableEmailSendJob() {
        return getJobDetailFactoryBean(SendReliableEmailBean.class,"sendReliableEmailBean");
    }

    @Bean
    PersistableCronTriggerFactoryBean failedEmailNotificationCleanupTrigger(
            @Qualifier("failedEmailNotificationCleanupCronJob") JobDetail failedEmailNotificationCleanupCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(failedEmailNotificationCleanupCronJob,
                loadConfigService.loadValueString("dravanix.email.failed.notification.cleanup.cron"));
    }

    @Bean
    JobDetailFactoryBean failedEmailNotificationCleanupCronJob() {
        return getJobDetailFactoryBean(FailedEmailNotificationCleanupCronBean.class,"failedEmailNotificationCleanupCronBean");
    }

    /**
     * The parameter is spelled aggregateFileShareNotificationsJob; only the qualifier
     * aggregateFileSharedNotificationsJob matters for wiring.
     */
    @Bean
    PersistableCronTriggerFactoryBean aggregateFileSharedNotificationsTrigger(
            @Qualifier("aggregateFileSharedNotificationsJob") JobDetail aggregateFileShareNotificationsJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(aggregateFileShareNotificationsJob,
                loadConfigService.loadValueString("dravanix.securooms.notification.newfiles.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean aggregateFileSharedNotificationsJob() {
        // The string passed here equals this bean method's own name. In the other pairs it is the
        // job class name in lower camel case.
        return getJobDetailFactoryBean(AggregateFileSharedNotificationsCronBean.class,"aggregateFileSharedNotificationsJob");
    }
    
    /**
     * The bean names say accountCleanup while the job class is GroupBasedAccountCleanupCronBean.
     * Look for the class name, not the bean name, to find the implementation.
     */
    @Bean
    PersistableCronTriggerFactoryBean accountCleanupTrigger(
            @Qualifier("accountCleanupJob") JobDetail accountCleanupJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(accountCleanupJob,
                loadConfigService.loadValueString("dravanix.account.cleanup.cron"));
    }

    @Bean
    JobDetailFactoryBean accountCleanupJob() {
        return getJobDetailFactoryBean(GroupBasedAccountCleanupCronBean.class,"groupBasedAccountCleanupCronBean");
    }

    @Bean
    PersistableCronTriggerFactoryBean expiredTicketCleanupTrigger(
            @Qualifier("expiredTicketCleanupCronJob") JobDetail expiredTicketCleanupCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(expiredTicketCleanupCronJob,
                loadConfigService.loadValueString("dravanix.server.process.ticket.cleanup.cron"));
    }

    @Bean
    JobDetailFactoryBean expiredTicketCleanupCronJob() {
        return getJobDetailFactoryBean(ExpiredTicketCleanupCronBean.class,"expiredTicketCleanupCronBean");
    }

    /**
     * This is the only trigger with a fixed expression instead of a configuration key, which is
     * why it takes no LoadConfigService. Read as a Quartz cron expression, the fields are second,
     * minute, hour, day-of-month, month and day-of-week. So "0 30 2 * * ?" fires at 02:30:00 every
     * day, with ? leaving day-of-week unset because day-of-month is *. Changing this time needs a
     * code change.
     */
    @Bean
    PersistableCronTriggerFactoryBean downloadProgressCleanupTrigger(
            @Qualifier("downloadProgressCleanupCronJob") JobDetail cronJob) {
        return getCronTriggerFactoryBean(cronJob,
                "0 30 2 * * ?");
    }

    @Bean
    JobDetailFactoryBean downloadProgressCleanupCronJob() {
        return getJobDetailFactoryBean(DownloadProgressCleanupCronBean.class,"downloadProgressCleanupCronBean");
    }

    /**
     * The parameter name expiredTicketCleanupCronJob repeats the one in the ticket cleanup trigger
     * above. Here, though, the qualifier serverEventLogCronJob selects ServerEventCleanUpCronBean.
     */
    @Bean
    PersistableCronTriggerFactoryBean servereventLogCleanupTrigger(
            @Qualifier("serverEventLogCronJob") JobDetail expiredTicketCleanupCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(expiredTicketCleanupCronJob,
                loadConfigService.loadValueString("dravanix.servereventlog.cleanup.servereventlog.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean serverEventLogCronJob() {
        return getJobDetailFactoryBean(ServerEventCleanUpCronBean.class,"serverEventCleanUpCronBean");
    }

    /**
     * Each trust network job gets its own trigger bean. Release of access descriptors, retry of
     * forwarding and registry sync each read their own key.
     */
    @Bean
    PersistableCronTriggerFactoryBean trustNetworkReleaseAccessDescriptorsCronBeanTrigger(
            @Qualifier("trustNetworkReleaseAccessDescriptorsCronJob") JobDetail trustNetworkReleaseAccessDescriptorsCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(trustNetworkReleaseAccessDescriptorsCronJob,
                loadConfigService.loadValueString("dravanix.trustnetworks.release.access.descriptors.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean trustNetworkReleaseAccessDescriptorsCronJob() {
        return getJobDetailFactoryBean(TrustNetworkReleaseAccessDescriptorsCronBean.class,"trustNetworkReleaseAccessDescriptorsCronBean");
    }

    @Bean
    PersistableCronTriggerFactoryBean trustNetworkRetryForwardingCronBeanTrigger(
            @Qualifier("trustNetworkRetryForwardingCronJob") JobDetail trustNetworkRetryForwardingCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(trustNetworkRetryForwardingCronJob,
                loadConfigService.loadValueString("dravanix.trustnetworks.retry.forwarding.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean trustNetworkRetryForwardingCronJob() {
        return getJobDetailFactoryBean(TrustNetworkRetryForwardingCronBean.class,"trustNetworkRetryForwardingCronBean");
    }

    @Bean
    PersistableCronTriggerFactoryBean trustNetworkSyncWithRegistryCronBeanTrigger(
            @Qualifier("trustNetworkSyncWithRegistryCronJob") JobDetail trustNetworkSyncWithRegistryCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(trustNetworkSyncWithRegistryCronJob,
                loadConfigService.loadValueString("dravanix.trustnetworks.sync.with.registry.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean trustNetworkSyncWithRegistryCronJob() {
        return getJobDetailFactoryBean(TrustNetworkSyncWithRegistryCronBean.class,"trustNetworkSyncWithRegistryCronBean");
    }

    /**
     * Distributing and processing peer events share
     * dravanix.trustnetworks.peer.events.cron.expression, so both fire at the same moments. Nothing
     * in this class orders them against each other.
     */
    @Bean
    PersistableCronTriggerFactoryBean trustNetworkDistributePeerEventsCronBeanTrigger(
            @Qualifier("trustNetworkDistributePeerEventsCronJob") JobDetail trustNetworkDistributePeerEventsCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(trustNetworkDistributePeerEventsCronJob,
                loadConfigService.loadValueString("dravanix.trustnetworks.peer.events.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean trustNetworkDistributePeerEventsCronJob() {
        return getJobDetailFactoryBean(TrustNetworkDistributePeerEventsCronBean.class,"trustNetworkDistributePeerEventsCronBean");
    }

    /**
     * Giving the processing job its own schedule requires a separate key here, since changing the
     * shared value moves both peer event jobs.
     */
    @Bean
    PersistableCronTriggerFactoryBean trustNetworkProcessPeerEventsCronBeanTrigger(
            @Qualifier("trustNetworkProcessPeerEventsCronJob") JobDetail trustNetworkProcessPeerEventsCronJob,
            LoadConfigService loadConfigService) {
        return getCronTriggerFactoryBean(trustNetworkProcessPeerEventsCronJob,
                loadConfigService.loadValueString("dravanix.trustnetworks.peer.events.cron.expression"));
    }

    @Bean
    JobDetailFactoryBean trustNetworkProcessPeerEventsCronJob() {
        return getJobDetailFactoryBean(TrustNetworkProcessPeerEventsCronBean.class,"trustNetworkProcessPeerEventsCronBean");
    }

}
