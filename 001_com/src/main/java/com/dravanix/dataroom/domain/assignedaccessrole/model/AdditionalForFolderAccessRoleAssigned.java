/*
 * A user was given an additional access role in a folder of a data room.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import com.dravanix.dataroom.domain.folder.model.FolderName;

import java.util.UUID;

import lombok.Value;

@Value
public class AdditionalForFolderAccessRoleAssigned implements AccessRoleAssigned {

    UUID toSecutransferUserId;

    UUID inDataroomId;

    FolderName forFolderName;

    AccessRoleName accessRoleName;
}
