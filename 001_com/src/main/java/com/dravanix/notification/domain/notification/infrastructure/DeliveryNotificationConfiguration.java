/*
 * Builds the notification services about deliveries, data rooms, folders, forms and submit boxes
 * as Spring beans around the one NotificationTemplating bundle, and the listener that tells users
 * about the access roles they were given. The new-delivery, download-committed and confirmation
 * services are components of their own.
 */
package com.dravanix.notification.domain.notification.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.e2ee.domain.secupass.model.SecuPasses;
import com.dravanix.notification.domain.notification.application.NotificationTemplating;
import com.dravanix.notification.domain.notification.application.NotifyAboutDataroomAccessReceivedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutDataroomActivityService;
import com.dravanix.notification.domain.notification.application.NotifyAboutDataroomOnboardingService;
import com.dravanix.notification.domain.notification.application.NotifyAboutDeliveryFailureService;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2EEDataroomOnboardingService;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomFileAccessGrantedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomFileAccessToBeGrantedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutFileReviewFailedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutFolderAccessReceivedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutFolderOnboardingService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNowAccessibleDeliveryService;
import com.dravanix.notification.domain.notification.application.NotifyAboutOutlookAddinUpdateNeededService;
import com.dravanix.notification.domain.notification.application.NotifyAboutRecipientNotNotifiedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutRedistributableE2EDelivery;
import com.dravanix.notification.domain.notification.application.NotifyAboutReviewFailedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSecuFormCreatorRecipientNotNotifiedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSecuFormRecipientNotNotifiedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSubmitTicketCreatedService;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.service.OutlookUpdateCounterService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * As in NotificationConfiguration, bean methods are not proxied, so each dependency arrives as a
 * parameter.
 */
@Configuration(proxyBeanMethods = false)
public class DeliveryNotificationConfiguration {

    /**
     * Spring names this bean after the method, notifyAboutDataroomAccessReceivedService, so
     * renaming a method here also renames its bean and breaks any lookup by that name. The
     * NotificationTemplating parameter is the single bean built in NotificationConfiguration, so
     * every service in this class shares one templating bundle.
     */
    @Bean
    NotifyAboutDataroomAccessReceivedService notifyAboutDataroomAccessReceivedService(NotificationTemplating notificationTemplating,
                                                                                      FindUserByUuid findUserByUuid) {
        // The container calls this method once and hands the same instance to every injection
        // point, including the dataroom handler built at the end of this class; FindUserByUuid
        // lets the service resolve users from their uuids.
        return new NotifyAboutDataroomAccessReceivedService(notificationTemplating, findUserByUuid);
    }

    /**
     * Spring resolves the parameters by type when it first creates this bean. If a parameter type
     * has no bean in the context, or has several and none is marked primary, the context fails to
     * start rather than build a partial service.
     */
    @Bean
    NotifyAboutDataroomActivityService notifyAboutDataroomActivityService(NotificationTemplating notificationTemplating,
                                                                          FindUserByUuid findUserByUuid, LoadConfigService loadConfigService) {
        // LoadConfigService comes in beside the user lookup, so this is one of the services here
        // that reads server settings as well as resolving users.
        return new NotifyAboutDataroomActivityService(notificationTemplating, findUserByUuid, loadConfigService);
    }

    /**
     * Takes IProcessManager in place of a user lookup, the same pairing the E2EE onboarding bean
     * below receives.
     */
    @Bean
    NotifyAboutDataroomOnboardingService notifyAboutDataroomOnboardingService(NotificationTemplating notificationTemplating,
                                                                              IProcessManager processManager) {
        // Both onboarding services are built from the same two arguments and differ only in their
        // class.
        return new NotifyAboutDataroomOnboardingService(notificationTemplating, processManager);
    }

    /**
     * Needs nothing beyond the templating bundle, as do the now-accessible delivery,
     * redistributable delivery, SecuForm creator and submit-ticket beans below.
     */
    @Bean
    NotifyAboutDeliveryFailureService notifyAboutDeliveryFailureService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutDeliveryFailureService(notificationTemplating);
    }

    @Bean
    NotifyAboutE2EEDataroomOnboardingService notifyAboutE2EEDataroomOnboardingService(NotificationTemplating notificationTemplating,
                                                                                      IProcessManager processManager) {
        return new NotifyAboutE2EEDataroomOnboardingService(notificationTemplating, processManager);
    }

    /**
     * The E2EE access-received services for users with and without a SecuPass are separate beans
     * with identical constructor arguments; the handler at the end of this class receives both,
     * together with the SecuPasses bean.
     */
    @Bean
    NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService notifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService(
            NotificationTemplating notificationTemplating, FindUserByUuid findUserByUuid) {
        return new NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService(notificationTemplating, findUserByUuid);
    }

    @Bean
    NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService notifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService(
            NotificationTemplating notificationTemplating, FindUserByUuid findUserByUuid) {
        return new NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService(notificationTemplating, findUserByUuid);
    }

    /**
     * The file-access-granted and file-access-to-be-granted services each take the templating
     * bundle and FindUserByUuid, like the plain dataroom access service.
     */
    @Bean
    NotifyAboutE2eeDataroomFileAccessGrantedService notifyAboutE2eeDataroomFileAccessGrantedService(NotificationTemplating notificationTemplating,
                                                                                                    FindUserByUuid findUserByUuid) {
        return new NotifyAboutE2eeDataroomFileAccessGrantedService(notificationTemplating, findUserByUuid);
    }

    @Bean
    NotifyAboutE2eeDataroomFileAccessToBeGrantedService notifyAboutE2eeDataroomFileAccessToBeGrantedService(
            NotificationTemplating notificationTemplating, FindUserByUuid findUserByUuid) {
        return new NotifyAboutE2eeDataroomFileAccessToBeGrantedService(notificationTemplating, findUserByUuid);
    }

    /**
     * MessageSource is resolved by type; a Spring application context registers a message source
     * even when the application defines none itself, so this parameter can be satisfied without a
     * bean declared in this class.
     */
    @Bean
    NotifyAboutFileReviewFailedService notifyAboutFileReviewFailedService(NotificationTemplating notificationTemplating,
                                                                          MessageSource messageSource) {
        // This service and the review-failed service further down are the only beans in this class
        // built with a MessageSource.
        return new NotifyAboutFileReviewFailedService(notificationTemplating, messageSource);
    }

    /**
     * Folder access and folder onboarding take the same two arguments, the templating bundle and
     * FindUserByUuid.
     */
    @Bean
    NotifyAboutFolderAccessReceivedService notifyAboutFolderAccessReceivedService(NotificationTemplating notificationTemplating,
                                                                                  FindUserByUuid findUserByUuid) {
        return new NotifyAboutFolderAccessReceivedService(notificationTemplating, findUserByUuid);
    }

    @Bean
    NotifyAboutFolderOnboardingService notifyAboutFolderOnboardingService(NotificationTemplating notificationTemplating,
                                                                          FindUserByUuid findUserByUuid) {
        return new NotifyAboutFolderOnboardingService(notificationTemplating, findUserByUuid);
    }

    @Bean
    NotifyAboutNowAccessibleDeliveryService notifyAboutNowAccessibleDeliveryService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutNowAccessibleDeliveryService(notificationTemplating);
    }

    /**
     * OutlookUpdateCounterService appears in no other bean here; with LoadConfigService this makes
     * two collaborators besides the templating bundle.
     */
    @Bean
    NotifyAboutOutlookAddinUpdateNeededService notifyAboutOutlookAddinUpdateNeededService(NotificationTemplating notificationTemplating,
                                                                                          OutlookUpdateCounterService outlookUpdateCounterService,
                                                                                          LoadConfigService loadConfigService) {
        return new NotifyAboutOutlookAddinUpdateNeededService(notificationTemplating, outlookUpdateCounterService, loadConfigService);
    }

    /**
     * Gets IUserRepository directly instead of a FindUserByUuid finder, as does the SecuForm
     * recipient variant below.
     */
    @Bean
    NotifyAboutRecipientNotNotifiedService notifyAboutRecipientNotNotifiedService(NotificationTemplating notificationTemplating,
                                                                                  IUserRepository userRepository) {
        return new NotifyAboutRecipientNotNotifiedService(notificationTemplating, userRepository);
    }

    /**
     * The class name has no Service suffix, but the bean name still follows the method name,
     * notifyAboutRedistributableE2EDelivery.
     */
    @Bean
    NotifyAboutRedistributableE2EDelivery notifyAboutRedistributableE2EDelivery(NotificationTemplating notificationTemplating) {
        return new NotifyAboutRedistributableE2EDelivery(notificationTemplating);
    }

    @Bean
    NotifyAboutReviewFailedService notifyAboutReviewFailedService(NotificationTemplating notificationTemplating, MessageSource messageSource) {
        return new NotifyAboutReviewFailedService(notificationTemplating, messageSource);
    }

    /**
     * The creator variant is built from the templating bundle alone, while the SecuForm recipient
     * variant right after it also takes IUserRepository.
     */
    @Bean
    NotifyAboutSecuFormCreatorRecipientNotNotifiedService notifyAboutSecuFormCreatorRecipientNotNotifiedService(
            NotificationTemplating notificationTemplating) {
        return new NotifyAboutSecuFormCreatorRecipientNotNotifiedService(notificationTemplating);
    }

    @Bean
    NotifyAboutSecuFormRecipientNotNotifiedService notifyAboutSecuFormRecipientNotNotifiedService(NotificationTemplating notificationTemplating,
                                                                                                  IUserRepository userRepository) {
        return new NotifyAboutSecuFormRecipientNotNotifiedService(notificationTemplating, userRepository);
    }

    @Bean
    NotifyAboutSubmitTicketCreatedService notifyAboutSubmitTicketCreatedService(NotificationTemplating notificationTemplating) {
        return new NotifyAboutSubmitTicketCreatedService(notificationTemplating);
    }

    /**
     * The qualifier selects the Datarooms bean named datarooms, as the other users of the data
     * rooms do.
     */
    @Bean
    NotifyUserAddedToDataroomHandler notifyUserAddedToDataroomHandler(
            NotifyAboutDataroomAccessReceivedService notifyAboutDataroomAccessReceivedService,
            NotifyAboutFolderAccessReceivedService notifyAboutFolderAccessReceivedService,
            NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService notifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService,
            NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService notifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService,
            @Qualifier("datarooms") Datarooms datarooms,
            SecuPasses secuPasses) {
        // The four service parameters are the singleton beans defined above, not new copies.
        // Spring creates them before this handler because they are its parameters, so the order of
        // the methods in this class does not matter. If no Datarooms bean carries the qualifier's
        // name, startup fails; Spring does not fall back to another Datarooms bean.
        return new NotifyUserAddedToDataroomHandler(notifyAboutDataroomAccessReceivedService, notifyAboutFolderAccessReceivedService,
                notifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService, notifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService,
                datarooms, secuPasses);
    }
}
