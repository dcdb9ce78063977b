/*
 * Asks the users who invited someone into an end-to-end encrypted data room to grant the file
 * access, once the invited user has registered a SecuPass. The registration has no entry in the
 * first commit, so nothing asks it yet; the configuration builds it with what it would read.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.dataroom.domain.assignedaccessrole.model.AssignedAccessRoles;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.notification.domain.notification.application.NotifyAboutE2eeDataroomFileAccessToBeGrantedService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class InviterGrantsAccessToInvitedUser {

    private final NotifyAboutE2eeDataroomFileAccessToBeGrantedService notificationService;
    private final Datarooms datarooms;
    private final AssignedAccessRoles assignedAccessRoles;
    private final Folders folders;
}
