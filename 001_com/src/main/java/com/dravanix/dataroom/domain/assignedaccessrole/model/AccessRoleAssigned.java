/*
 * An access role given to a user in a data room or one of its folders, as announced by the
 * events that BulkAccessRoleEvent gathers.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

public interface AccessRoleAssigned {
}
