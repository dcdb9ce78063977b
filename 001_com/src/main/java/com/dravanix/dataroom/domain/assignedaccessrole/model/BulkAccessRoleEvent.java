/*
 * Access roles given to many users at once, e.g. when a user group is added to a data room. The
 * mails about them go out once the transaction that gave the roles has committed.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model;

import java.util.List;

import lombok.Value;

@Value
public class BulkAccessRoleEvent {

    List<AccessRoleAssigned> accessRolesAssigned;
}
