/*
 * A user was given an additional access role in a data room because a user group they belong to
 * was given it.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import com.dravanix.dataroom.domain.dataroom.model.DataroomName;

import java.util.UUID;

import lombok.Value;

@Value
public class AdditionalForDataroomAccessRoleAssignedFromGroup implements AccessRoleAssigned {

    UUID assignedBySecutransferUserId;

    UUID toSecutransferUserId;

    UUID inDataroomId;

    DataroomName inDataroomName;

    AccessRoleName accessRoleName;
}
