/*
 * A user group as the user domain sees it: its id, name and rank, the roles it grants in the order
 * the group holds them, and whether it is one of the fixed, system or system-managed groups.
 */
package com.dravanix.user.domain.group.model;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecutransferUserGroup {

    @NonNull SecutransferUserGroupId id;
    @NonNull SecutransferUserGroupName name;
    @NonNull SecutransferUserGroupRank rank;
    @NonNull List<SecutransferUserGroupRole> roles;
    boolean fixedGroup;
    boolean systemGroup;
    boolean systemManagedGroup;

    /**
     * The roles are copied, so later changes to the given list do not reach the group.
     */
    public static SecutransferUserGroup from(SecutransferUserGroupId id, SecutransferUserGroupName name, SecutransferUserGroupRank rank,
                                             List<SecutransferUserGroupRole> roles, boolean fixedGroup, boolean systemGroup,
                                             boolean systemManagedGroup) {
        return new SecutransferUserGroup(id, name, rank, List.copyOf(roles), fixedGroup, systemGroup, systemManagedGroup);
    }
}
