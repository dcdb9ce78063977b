/*
 * Group usage of a whole installation: visible groups, members of the four built-in groups, how the
 * other visible groups spread over member-count buckets, and, with SecuRooms licensed only, how many
 * data rooms groups reach.
 */
package com.dravanix.reporting.domain.groupusage.model;

import java.util.Optional;

public record GroupUsageStatistics(long visibleGroupCount,
                                   BuiltInGroupMemberCounts builtInGroupMemberCounts,
                                   MemberSizeDistribution memberSizeDistribution,
                                   Optional<DataroomReachDistribution> dataroomReachDistribution) {

    public record BuiltInGroupMemberCounts(long root, long admin, long employee, long guest) {}

    public record MemberSizeDistribution(long size1To5, long size6To10, long size11To25, long size26To50, long size51Plus,
                                         long min, long max, double average) {}

    public record DataroomReachDistribution(long reach0, long reach1, long reach2To3, long reach4To6, long reach7To10,
                                            long reach11Plus, long min, long max, double average) {}
}
