/*
 * The roles a user can be given in a data room or one of its folders, from the owner, who may do
 * everything, down to the viewer, who may only look at and download files. The mails name a role
 * by its localized text (general.dataroom.access.role.<role in lower case>).
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

public enum AccessRoleName {
    OWNER,
    MANAGER,
    EDITOR,
    VIEWER
}
