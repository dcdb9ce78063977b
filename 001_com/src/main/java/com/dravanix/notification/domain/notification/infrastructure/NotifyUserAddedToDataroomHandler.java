/*
 * Turns access-role assignment events into user notifications, one notification service call per
 * assignment. Single events arrive through the @Async @EventListener methods. A
 * BulkAccessRoleEvent is handled only after its transaction commits, and its list is fanned out
 * through a type switch to the same methods plus a private group-dataroom method that has no
 * listener of its own. Each path copies the assigner, recipient, display name, dataroom ID and
 * role name from the event. The E2EE path first consults secuPasses and the group path consults
 * datarooms, to choose which service is called.
 */
package com.dravanix.notification.domain.notification.infrastructure;

import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForDataroomAccessRoleAssigned;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForDataroomAccessRoleAssignedByAdmin;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForDataroomAccessRoleAssignedFromGroup;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForE2eeDataroomAccessRoleAssigned;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForFolderAccessRoleAssigned;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AdditionalForFolderAccessRoleAssignedFromGroup;
import com.dravanix.dataroom.domain.assignedaccessrole.model.BulkAccessRoleEvent;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.e2ee.domain.secupass.model.SecuPasses;
import com.dravanix.notification.domain.notification.application.NotifyAboutDataroomAccessReceivedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService;
import com.dravanix.notification.domain.notification.application.NotifyAboutFolderAccessReceivedService;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@RequiredArgsConstructor
public class NotifyUserAddedToDataroomHandler {

    private final NotifyAboutDataroomAccessReceivedService notifyAboutDataroomAccessReceivedService;
    private final NotifyAboutFolderAccessReceivedService notifyAboutFolderAccessReceivedService;

    private final NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService
            notifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService;
    private final NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService
            notifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService;
    /**
     * Read only by the group-dataroom path, to learn whether a dataroom is encrypted.
     */
    private final Datarooms datarooms;

    /**
     * Read by the E2EE handler and the encrypted group-dataroom path, to tell recipients who have
     * an entry apart from those who do not.
     */
    private final SecuPasses secuPasses;

    /**
     * This is a plain listener that is not tied to a transaction, so it fires as soon as the event
     * is published, and its work runs on Spring's async executor. Arguments go in the order
     * assigner, recipient, dataroom name string, dataroom ID, role enum name().
     */
    @Async
    @EventListener
    public void notifyUserGrantedAccessToDataroom(AdditionalForDataroomAccessRoleAssigned additionalForDataroomAccessRoleAssigned) {
        notifyAboutDataroomAccessReceivedService.notifyAboutDataroomAccessReceived(additionalForDataroomAccessRoleAssigned.getAssignedBySecutransferUserId(),
                additionalForDataroomAccessRoleAssigned.getToSecutransferUserId(),
                additionalForDataroomAccessRoleAssigned.getInDataroomName().getName(),
                additionalForDataroomAccessRoleAssigned.getInDataroomId(),
                additionalForDataroomAccessRoleAssigned.getAccessRoleName().name());
    }

    @Async
    @EventListener
    public void notifyUserGrantedAccessToDataroomByAdmin(AdditionalForDataroomAccessRoleAssignedByAdmin
                                                                 additionalForDataroomAccessRoleAssignedByAdmin) {
        // Admin assignments carry their own flag, and when isSendNotification is false the method
        // returns without calling any service.
        if(additionalForDataroomAccessRoleAssignedByAdmin.isSendNotification()) {
            notifyAboutDataroomAccessReceivedService.notifyAboutDataroomAccessReceived(additionalForDataroomAccessRoleAssignedByAdmin.getAssignedBySecutransferUserId(),
                    additionalForDataroomAccessRoleAssignedByAdmin.getToSecutransferUserId(),
                    additionalForDataroomAccessRoleAssignedByAdmin.getInDataroomName().getName(),
                    additionalForDataroomAccessRoleAssignedByAdmin.getInDataroomId(),
                    additionalForDataroomAccessRoleAssignedByAdmin.getAccessRoleName().name());
        }
    }

    @Async
    @EventListener
    public void notifyUserGrantedAccessToE2eeDataroom(AdditionalForE2eeDataroomAccessRoleAssigned
                                                              additionalForE2eeDataroomAccessRoleAssigned) {
        // The recipient ID is wrapped with SecutransferUserId.from and looked up. A present result
        // selects the with-secupass service and an empty one the without-secupass service, and
        // both receive the same five arguments.
        if(secuPasses.findBy(SecutransferUserId.from(additionalForE2eeDataroomAccessRoleAssigned.getToSecutransferUserId())).isPresent()) {
            notifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService.notify(additionalForE2eeDataroomAccessRoleAssigned.getAssignedBySecutransferUserId(),
                    additionalForE2eeDataroomAccessRoleAssigned.getToSecutransferUserId(),
                    additionalForE2eeDataroomAccessRoleAssigned.getInDataroomName().getName(),
                    additionalForE2eeDataroomAccessRoleAssigned.getInDataroomId(),
                    additionalForE2eeDataroomAccessRoleAssigned.getAccessRoleName().name());
        } else {
            notifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService.notify(additionalForE2eeDataroomAccessRoleAssigned.getAssignedBySecutransferUserId(),
                    additionalForE2eeDataroomAccessRoleAssigned.getToSecutransferUserId(),
                    additionalForE2eeDataroomAccessRoleAssigned.getInDataroomName().getName(),
                    additionalForE2eeDataroomAccessRoleAssigned.getInDataroomId(),
                    additionalForE2eeDataroomAccessRoleAssigned.getAccessRoleName().name());
        }
    }

    @Async
    @EventListener
    public void notifyUserGrantedAccessToFolder(AdditionalForFolderAccessRoleAssigned additionalForFolderAccessRoleAssigned) {
        // Folder notifications take neither the assigner nor the dataroom name, only the
        // recipient, folder name, dataroom ID and role name.
        notifyAboutFolderAccessReceivedService.notifyAboutFolderAccessReceived(additionalForFolderAccessRoleAssigned.getToSecutransferUserId(),
                additionalForFolderAccessRoleAssigned.getForFolderName().getName(),
                additionalForFolderAccessRoleAssigned.getInDataroomId(),
                additionalForFolderAccessRoleAssigned.getAccessRoleName().name());
    }

    /**
     * Makes the same call as the direct folder handler, so the group origin changes nothing in
     * what is sent.
     */
    @Async
    @EventListener
    public void notifyUserGrantedAccessToFolderFromGroup(AdditionalForFolderAccessRoleAssignedFromGroup event) {
        notifyAboutFolderAccessReceivedService.notifyAboutFolderAccessReceived(event.getToSecutransferUserId(),
                event.getForFolderName().getName(),
                event.getInDataroomId(),
                event.getAccessRoleName().name());
    }

    // Unknown datarooms are skipped; encrypted ones get the E2EE notification.
    private void notifyUserGrantedAccessToDataroomFromGroup(AdditionalForDataroomAccessRoleAssignedFromGroup event) {
        // DataroomId.from wraps the raw ID for the lookup. This method is private and has no
        // listener annotation, so it is reached only through notifyBulkGrantedAccess.
        var isEncrypted = datarooms.isEncrypted(DataroomId.from(event.getInDataroomId()));
        if (isEncrypted.isEmpty()) {
            return;
        }
        // Boolean.TRUE.equals compares the boxed flag from the Optional. True routes to the
        // E2EE service matching the recipient's secupass and false to the plain dataroom service,
        // with identical arguments.
        if(Boolean.TRUE.equals(isEncrypted.get()) && secuPasses.findBy(SecutransferUserId.from(event.getToSecutransferUserId())).isPresent()) {
            notifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService.notify(event.getAssignedBySecutransferUserId(),
                    event.getToSecutransferUserId(),
                    event.getInDataroomName().getName(),
                    event.getInDataroomId(),
                    event.getAccessRoleName().name());
        } else if (Boolean.TRUE.equals(isEncrypted.get())) {
            notifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService.notify(event.getAssignedBySecutransferUserId(),
                    event.getToSecutransferUserId(),
                    event.getInDataroomName().getName(),
                    event.getInDataroomId(),
                    event.getAccessRoleName().name());
        } else {
            notifyAboutDataroomAccessReceivedService.notifyAboutDataroomAccessReceived(event.getAssignedBySecutransferUserId(),
                    event.getToSecutransferUserId(),
                    event.getInDataroomName().getName(),
                    event.getInDataroomId(),
                    event.getAccessRoleName().name());
        }
    }

    /**
     * Runs only after the publishing transaction commits, so a rolled-back bulk assignment sends
     * nothing. By Spring's default, an event published with no active transaction is not handled
     * here at all. The work goes to the executor bean named boundedEventTaskExecutor.
     */
    @Async("boundedEventTaskExecutor")
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void notifyBulkGrantedAccess(BulkAccessRoleEvent bulkAccessRoleEvent) {
        // Assignments are handled one after another in list order on this thread. The handler
        // methods are called on this instance directly rather than through the Spring proxy, so
        // their @Async and @EventListener annotations have no effect here. An exception from one
        // item stops the rest of the list.
        bulkAccessRoleEvent.getAccessRolesAssigned().forEach(
                assigned -> {
                    // Pattern matching on the runtime type picks the handler, and the first
                    // matching case wins.
                    switch (assigned) {
                        case AdditionalForDataroomAccessRoleAssigned event -> notifyUserGrantedAccessToDataroom(event);
                        case AdditionalForDataroomAccessRoleAssignedByAdmin event -> notifyUserGrantedAccessToDataroomByAdmin(event);
                        case AdditionalForE2eeDataroomAccessRoleAssigned event -> notifyUserGrantedAccessToE2eeDataroom(event);
                        case AdditionalForDataroomAccessRoleAssignedFromGroup event -> notifyUserGrantedAccessToDataroomFromGroup(event);
                        case AdditionalForFolderAccessRoleAssigned event -> notifyUserGrantedAccessToFolder(event);
                        case AdditionalForFolderAccessRoleAssignedFromGroup event -> notifyUserGrantedAccessToFolderFromGroup(event);
                        // Any other assignment type produces no notification.
                        default -> { }
                    }
                }
        );
    }
}
