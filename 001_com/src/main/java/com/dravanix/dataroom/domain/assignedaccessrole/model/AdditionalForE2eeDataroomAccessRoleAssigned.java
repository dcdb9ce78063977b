/*
 * A user was given an additional access role in an end-to-end encrypted data room.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import com.dravanix.dataroom.domain.dataroom.model.DataroomName;

import java.util.UUID;

import lombok.Value;

@Value
public class AdditionalForE2eeDataroomAccessRoleAssigned implements AccessRoleAssigned {

    UUID assignedBySecutransferUserId;

    UUID toSecutransferUserId;

    UUID inDataroomId;

    DataroomName inDataroomName;

    AccessRoleName accessRoleName;
}
