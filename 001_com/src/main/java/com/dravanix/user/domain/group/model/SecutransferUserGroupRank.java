/*
 * The rank of a user group. Where a group-scoped setting is looked up for a member of several
 * groups, the group with the lowest rank that holds a value wins.
 */
package com.dravanix.user.domain.group.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class SecutransferUserGroupRank {

    private final int rank;

    private SecutransferUserGroupRank(int rank) {
        this.rank = rank;
    }

    public static SecutransferUserGroupRank from(int rank) {
        return new SecutransferUserGroupRank(rank);
    }

    @Override
    public String toString() {
        return String.valueOf(rank);
    }
}
