/*
 * The access roles that users hold on data rooms and folders. A role on a data room or folder
 * reaches everything below it.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Optional;

public interface AssignedAccessRoles {

    /**
     * The role the user holds on the parent (a data room or folder) or on the nearest folder or
     * data room above it; empty when the user holds none.
     */
    Optional<AccessRoleName> findRoleFor(ParentId parentId, SecutransferUserId userId);
}
