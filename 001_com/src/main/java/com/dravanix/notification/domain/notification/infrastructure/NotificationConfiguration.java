/*
 * Builds the account notification services as Spring beans around one NotificationTemplating
 * bundle: the queue, the renderer, the template data builder, the texts and the configuration
 * adapter that TemplateConfiguration provides. Services that look up users or read settings get
 * those beans as well.
 */
package com.dravanix.notification.domain.notification.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.license.ILicenseHolder;
import com.dravanix.notification.domain.notification.application.NotificationTemplating;
import com.dravanix.notification.domain.notification.application.NotifyAboutAccountCleanupReminderService;
import com.dravanix.notification.domain.notification.application.NotifyAboutAccountCleanupService;
import com.dravanix.notification.domain.notification.application.NotifyAboutAccountCreatedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutDomainApprovedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutEmailUpdateService;
import com.dravanix.notification.domain.notification.application.NotifyAboutEntraSecretExpirationService;
import com.dravanix.notification.domain.notification.application.NotifyAboutExpiredTrialAccountsService;
import com.dravanix.notification.domain.notification.application.NotifyAboutLoginAccountVerificationService;
import com.dravanix.notification.domain.notification.application.NotifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService;
import com.dravanix.notification.domain.notification.application.NotifyAboutMaxLicensedSecuRoomsUsersExceededService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNoPasswordResetPossibleForRootAccountService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNoPasswordResetPossibleForSSOService;
import com.dravanix.notification.domain.notification.application.NotifyAboutPasswordResetService;
import com.dravanix.notification.domain.notification.application.NotifyAboutPasswordResetSuccessfulService;
import com.dravanix.notification.domain.notification.application.NotifyAboutPromptChangeSecuPassService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSamlLicenseInconsistencyService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSamlRpCertificateExpirationService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSecuPassActivatedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutServerSetupSuccessfulService;
import com.dravanix.notification.domain.notification.application.NotifyAboutTFAvAAResetService;
import com.dravanix.notification.domain.notification.application.NotifyAboutTrialPeriodReminderService;
import com.dravanix.notification.domain.notification.application.NotifyAboutTrialPeriodStartedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutUserActivationService;
import com.dravanix.notification.domain.notification.application.NotifyAboutUserDataService;
import com.dravanix.notification.domain.notification.application.NotifyAdminAboutBruteForceAttackService;
import com.dravanix.notification.domain.notification.application.NotifyAdminAboutDisabledUserByLoginAccountVerificationService;
import com.dravanix.notification.domain.notification.application.NotifyUserAboutBruteForceAttackService;
import com.dravanix.notification.domain.notification.application.NotifyUserAboutDisabledUserByLoginAccountVerificationService;
import com.dravanix.notification.domain.notification.application.TfaNotificationService;
import com.dravanix.notification.domain.template.application.CreateTemplateDataWithDefaultSections;
import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.notification.domain.template.infrastructure.RenderTemplate;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessages;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.persistence.user.IUserRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * As in TemplateConfiguration, bean methods are not proxied, so each dependency arrives as a
 * parameter.
 */
@Configuration(proxyBeanMethods = false)
public class NotificationConfiguration {

    /**
     * The single templating bundle that every service bean in this class and in
     * DeliveryNotificationConfiguration takes. Spring builds a bean's parameters first, so this
     * bean exists before any of those services. If one of its five inputs cannot be created, none
     * of the notification services can be built, and a change to this constructor reaches all of
     * them at once.
     */
    @Bean
    NotificationTemplating notificationTemplating(QueueNotificationForSending queueNotificationForSending, RenderTemplate renderTemplate,
                                                  CreateTemplateDataWithDefaultSections createTemplateDataWithDefaultSections,
                                                  TemplateMessages templateMessages, ConfigManagerAdapter configManagerAdapter) {
        // The five collaborators go to the constructor in its declared order. Their types are all
        // distinct, so Spring resolves each one without a qualifier, and the compiler rejects a
        // wrong order.
        return new NotificationTemplating(queueNotificationForSending, renderTemplate, createTemplateDataWithDefaultSections, templateMessages,
                configManagerAdapter);
    }

    /**
     * The cleanup reminder and cleanup services each take only the templating bundle, as do most
     * beans in this class.
     */
    @Bean
    NotifyAboutAccountCleanupReminderService notifyAboutAccountCleanupReminderService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutAccountCleanupReminderService(notificationTemplating);
    }

    @Bean
    NotifyAboutAccountCleanupService notifyAboutAccountCleanupService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutAccountCleanupService(notificationTemplating);
    }

    /**
     * Singleton scope applies here as everywhere in this class: one instance serves every caller
     * that injects it, so the service must not keep per-notification state in fields.
     */
    @Bean
    NotifyAboutAccountCreatedService notifyAboutAccountCreatedService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutAccountCreatedService(notificationTemplating);
    }

    @Bean
    NotifyAboutDomainApprovedService notifyAboutDomainApprovedService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutDomainApprovedService(notificationTemplating);
    }

    @Bean
    NotifyAboutEmailUpdateService notifyAboutEmailUpdateService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutEmailUpdateService(notificationTemplating);
    }

    @Bean
    NotifyAboutEntraSecretExpirationService notifyAboutEntraSecretExpirationService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutEntraSecretExpirationService(notificationTemplating);
    }

    /**
     * One of the services that read users straight from IUserRepository, along with the
     * trial-period reminder and trial-period started beans and the plain max-licensed-users bean.
     */
    @Bean
    NotifyAboutExpiredTrialAccountsService notifyAboutExpiredTrialAccountsService(NotificationTemplating notificationTemplating,
                                                                                  IUserRepository userRepository) {
        return new NotifyAboutExpiredTrialAccountsService(notificationTemplating, userRepository);
    }

    @Bean
    NotifyAboutLoginAccountVerificationService notifyAboutLoginAccountVerificationService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutLoginAccountVerificationService(notificationTemplating);
    }

    /**
     * This variant takes LoadConfigService to read settings, while the plain max-licensed-users
     * variant right after it takes IUserRepository instead. The two are separate beans of
     * different classes, so injecting one never yields the other.
     */
    @Bean
    NotifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService notifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService(
            NotificationTemplating notificationTemplating, LoadConfigService loadConfigService) {
        return new NotifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService(notificationTemplating, loadConfigService);
    }

    @Bean
    NotifyAboutMaxLicensedSecuRoomsUsersExceededService notifyAboutMaxLicensedSecuRoomsUsersExceededService(
            NotificationTemplating notificationTemplating, IUserRepository userRepository) {
        return new NotifyAboutMaxLicensedSecuRoomsUsersExceededService(notificationTemplating, userRepository);
    }

    /**
     * The two no-password-reset services, for the root account and for SSO, need only the
     * templating bundle.
     */
    @Bean
    NotifyAboutNoPasswordResetPossibleForRootAccountService notifyAboutNoPasswordResetPossibleForRootAccountService(
            NotificationTemplating notificationTemplating) {
        return new NotifyAboutNoPasswordResetPossibleForRootAccountService(notificationTemplating);
    }

    @Bean
    NotifyAboutNoPasswordResetPossibleForSSOService notifyAboutNoPasswordResetPossibleForSSOService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutNoPasswordResetPossibleForSSOService(notificationTemplating);
    }

    /**
     * The password-reset service and the reset-successful service below are independent beans with
     * the same single argument; neither receives the other.
     */
    @Bean
    NotifyAboutPasswordResetService notifyAboutPasswordResetService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutPasswordResetService(notificationTemplating);
    }

    @Bean
    NotifyAboutPasswordResetSuccessfulService notifyAboutPasswordResetSuccessfulService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutPasswordResetSuccessfulService(notificationTemplating);
    }

    @Bean
    NotifyAboutPromptChangeSecuPassService notifyAboutPromptChangeSecuPassService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutPromptChangeSecuPassService(notificationTemplating);
    }

    /**
     * ILicenseHolder is injected into the two SAML services only, this one and the RP certificate
     * expiration service below.
     */
    @Bean
    NotifyAboutSamlLicenseInconsistencyService notifyAboutSamlLicenseInconsistencyService(NotificationTemplating notificationTemplating,
                                                                                          ILicenseHolder licenseHolder) {
        return new NotifyAboutSamlLicenseInconsistencyService(notificationTemplating, licenseHolder);
    }

    @Bean
    NotifyAboutSamlRpCertificateExpirationService notifyAboutSamlRpCertificateExpirationService(NotificationTemplating notificationTemplating,
                                                                                                ILicenseHolder licenseHolder) {
        return new NotifyAboutSamlRpCertificateExpirationService(notificationTemplating, licenseHolder);
    }

    @Bean
    NotifyAboutSecuPassActivatedService notifyAboutSecuPassActivatedService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutSecuPassActivatedService(notificationTemplating);
    }

    @Bean
    NotifyAboutServerSetupSuccessfulService notifyAboutServerSetupSuccessfulService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutServerSetupSuccessfulService(notificationTemplating);
    }

    /**
     * The method keeps the class's capitalisation, so the bean is registered as
     * notifyAboutTFAvAAResetService; a lookup by name must match that spelling exactly.
     */
    @Bean
    NotifyAboutTFAvAAResetService notifyAboutTFAvAAResetService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutTFAvAAResetService(notificationTemplating);
    }

    /**
     * The trial-period reminder and trial-period started services both take IUserRepository next
     * to the templating bundle.
     */
    @Bean
    NotifyAboutTrialPeriodReminderService notifyAboutTrialPeriodReminderService(NotificationTemplating notificationTemplating,
                                                                                IUserRepository userRepository) {
        return new NotifyAboutTrialPeriodReminderService(notificationTemplating, userRepository);
    }

    @Bean
    NotifyAboutTrialPeriodStartedService notifyAboutTrialPeriodStartedService(NotificationTemplating notificationTemplating,
                                                                              IUserRepository userRepository) {
        return new NotifyAboutTrialPeriodStartedService(notificationTemplating, userRepository);
    }

    @Bean
    NotifyAboutUserActivationService notifyAboutUserActivationService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutUserActivationService(notificationTemplating);
    }

    @Bean
    NotifyAboutUserDataService notifyAboutUserDataService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutUserDataService(notificationTemplating);
    }

    /**
     * The admin brute-force and admin disabled-user services take both user finders plus
     * LoadConfigService, the largest set of inputs in this class. FindUserByEmail and
     * FindUserByUsername are separate beans, each resolved by its own type.
     */
    @Bean
    NotifyAdminAboutBruteForceAttackService notifyAdminAboutBruteForceAttackService(NotificationTemplating notificationTemplating,
                                                                                    FindUserByEmail findUserByEmail,
                                                                                    FindUserByUsername findUserByUsername,
                                                                                    LoadConfigService loadConfigService) {
        return new NotifyAdminAboutBruteForceAttackService(notificationTemplating, findUserByEmail, findUserByUsername, loadConfigService);
    }

    /**
     * Built from the same four arguments as the admin brute-force bean above; only the class
     * differs.
     */
    @Bean
    NotifyAdminAboutDisabledUserByLoginAccountVerificationService notifyAdminAboutDisabledUserByLoginAccountVerificationService(
            NotificationTemplating notificationTemplating, FindUserByEmail findUserByEmail, FindUserByUsername findUserByUsername,
            LoadConfigService loadConfigService) {
        return new NotifyAdminAboutDisabledUserByLoginAccountVerificationService(notificationTemplating, findUserByEmail, findUserByUsername,
                loadConfigService);
    }

    /**
     * The user-facing brute-force variant keeps both finders but has no LoadConfigService, unlike
     * its admin counterpart.
     */
    @Bean
    NotifyUserAboutBruteForceAttackService notifyUserAboutBruteForceAttackService(NotificationTemplating notificationTemplating,
                                                                                  FindUserByEmail findUserByEmail,
                                                                                  FindUserByUsername findUserByUsername) {
        return new NotifyUserAboutBruteForceAttackService(notificationTemplating, findUserByEmail, findUserByUsername);
    }

    /**
     * The user-facing disabled-user variant needs only the templating bundle, while its admin
     * counterpart also takes the finders and the config service.
     */
    @Bean
    NotifyUserAboutDisabledUserByLoginAccountVerificationService notifyUserAboutDisabledUserByLoginAccountVerificationService(
            NotificationTemplating notificationTemplating) {
        return new NotifyUserAboutDisabledUserByLoginAccountVerificationService(notificationTemplating);
    }

    /**
     * Registered under the bean name tfaNotificationService and built from the templating bundle
     * alone, like the other single-argument services.
     */
    @Bean
    TfaNotificationService tfaNotificationService(NotificationTemplating notificationTemplating) {
        return new TfaNotificationService(notificationTemplating);
    }
}
