/*
 * Computes the group usage statistics from the group tables. Visible groups are those not managed by
 * the system; the four built-in groups are counted on their own. The data room reach stays empty (its
 * gauges read NaN): the SecuRooms access role tables it counts are not part of this build.
 */
package com.dravanix.reporting.domain.groupusage.application;

import com.dravanix.reporting.domain.groupusage.model.GroupUsageStatistics;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ComputeGroupUsageStatisticsService {

    private static final List<String> BUILT_IN = List.of("GROUP_ROOT", "GROUP_ADMIN", "GROUP_EMPLOYEE", "GROUP_GUEST");

    private final JdbcTemplate jdbcTemplate;

    public GroupUsageStatistics compute() {
        long visible = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM USERGROUP WHERE SYSTEMMANAGEDGROUP = 0", Long.class);
        Map<String, Long> builtIn = new java.util.HashMap<>();
        jdbcTemplate.query("SELECT g.NAME, COUNT(ug.USER_ID) FROM USERGROUP g LEFT JOIN USER_USERGROUP ug ON ug.GROUPS_ID = g.ID"
                + " WHERE g.NAME IN (?, ?, ?, ?) GROUP BY g.NAME", rs -> {
            builtIn.put(rs.getString(1), rs.getLong(2));
        }, BUILT_IN.toArray());
        List<Long> sizes = jdbcTemplate.queryForList("SELECT COUNT(ug.USER_ID) FROM USERGROUP g LEFT JOIN USER_USERGROUP ug"
                + " ON ug.GROUPS_ID = g.ID WHERE g.SYSTEMMANAGEDGROUP = 0 AND g.NAME NOT IN (?, ?, ?, ?) GROUP BY g.ID", Long.class,
                BUILT_IN.toArray());
        var distribution = new GroupUsageStatistics.MemberSizeDistribution(
                count(sizes, 1, 5), count(sizes, 6, 10), count(sizes, 11, 25), count(sizes, 26, 50), count(sizes, 51, Long.MAX_VALUE),
                sizes.stream().mapToLong(Long::longValue).min().orElse(0), sizes.stream().mapToLong(Long::longValue).max().orElse(0),
                sizes.stream().mapToLong(Long::longValue).average().orElse(0));
        return new GroupUsageStatistics(visible, new GroupUsageStatistics.BuiltInGroupMemberCounts(builtIn.getOrDefault("GROUP_ROOT", 0L),
                builtIn.getOrDefault("GROUP_ADMIN", 0L), builtIn.getOrDefault("GROUP_EMPLOYEE", 0L), builtIn.getOrDefault("GROUP_GUEST", 0L)),
                distribution, Optional.empty());
    }

    private static long count(List<Long> sizes, long min, long max) {
        return sizes.stream().filter(size -> size >= min && size <= max).count();
    }
}
