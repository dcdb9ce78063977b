/*
 * A user was given an additional access role in a data room by an administrator, who chose
 * whether the user is told about it.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import com.dravanix.dataroom.domain.dataroom.model.DataroomName;

import java.util.UUID;

import lombok.Value;

@Value
public class AdditionalForDataroomAccessRoleAssignedByAdmin implements AccessRoleAssigned {

    UUID assignedBySecutransferUserId;

    UUID toSecutransferUserId;

    UUID inDataroomId;

    DataroomName inDataroomName;

    AccessRoleName accessRoleName;

    /**
     * Whether the user is to be told about the role by mail.
     */
    boolean sendNotification;
}
