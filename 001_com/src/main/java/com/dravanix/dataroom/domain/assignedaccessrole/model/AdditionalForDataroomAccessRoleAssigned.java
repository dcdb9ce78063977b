/*
 * A user was given an additional access role in a data room by one of its members.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import com.dravanix.dataroom.domain.dataroom.model.DataroomName;

import java.util.UUID;

import lombok.Value;

@Value
public class AdditionalForDataroomAccessRoleAssigned implements AccessRoleAssigned {

    UUID assignedBySecutransferUserId;

    UUID toSecutransferUserId;

    UUID inDataroomId;

    DataroomName inDataroomName;

    AccessRoleName accessRoleName;
}
