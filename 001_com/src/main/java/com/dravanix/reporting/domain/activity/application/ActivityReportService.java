/*
 * Reads the activities of the file activity report from the audit trail (AUDITEVENT): counts over
 * all time or a period, and one page of rows sorted by one of the report's columns.
 */
package com.dravanix.reporting.domain.activity.application;

import com.dravanix.server.manager.report.files.ActivityReportDataRecord;
import com.dravanix.server.manager.report.generic.ReportDateRangeFilters;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ActivityReportService {

    /** Sortable report fields and their columns; anything else sorts by time. */
    private static final Map<String, String> SORT_COLUMNS = Map.of("actor", "ACTOREMAIL", "happenedAt", "CREATEDDATE",
            "event", "EVENTTYPE", "details", "DETAILS");

    private final JdbcTemplate jdbcTemplate;

    public long getActivitiesCount() {
        // COUNT(*) always returns exactly one row, so the Long is never null when it is unboxed.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM AUDITEVENT", Long.class);
    }

    public long getActivitiesCountByDateRange(ReportDateRangeFilters filters) {
        // BETWEEN includes both bounds, and from and to replace unset bounds.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM AUDITEVENT WHERE CREATEDDATE BETWEEN ? AND ?", Long.class,
                from(filters), to(filters));
    }

    public List<ActivityReportDataRecord> findActivities(ReportDateRangeFilters filters, Pageable pageable) {
        // Only the first sort order counts. Without any, the newest activities come first.
        Sort.Order order = pageable.getSort().stream().findFirst().orElse(Sort.Order.desc("happenedAt"));
        // The ORDER BY column comes only from SORT_COLUMNS, never from the request text, so an
        // unknown property sorts by CREATEDDATE. ID breaks ties so that rows with equal values
        // keep the same order from page to page.
        String sql = "SELECT ACTOREMAIL, ACTORUUID, CREATEDDATE, DOMAIN, EVENTTYPE, DETAILS FROM AUDITEVENT"
                + " WHERE CREATEDDATE BETWEEN ? AND ? ORDER BY " + SORT_COLUMNS.getOrDefault(order.getProperty(), "CREATEDDATE")
                + (order.isAscending() ? " ASC" : " DESC") + ", ID LIMIT ? OFFSET ?";
        // The actor falls back to the uuid when the e-mail is null. CREATEDDATE is read as epoch
        // milliseconds, and the event shown is the domain and event type joined by a dot.
        return jdbcTemplate.query(sql, (rs, _) -> new ActivityReportDataRecord(
                        rs.getString("ACTOREMAIL") != null ? rs.getString("ACTOREMAIL") : rs.getString("ACTORUUID"),
                        new Date(rs.getLong("CREATEDDATE")),
                        rs.getString("DOMAIN") + "." + rs.getString("EVENTTYPE"),
                        rs.getString("DETAILS")),
                from(filters), to(filters), pageable.getPageSize(), pageable.getOffset());
    }

    private static long from(ReportDateRangeFilters filters) {
        // A negative or zero start becomes 0, the first epoch millisecond.
        return Math.max(filters.startDate(), 0);
    }

    private static long to(ReportDateRangeFilters filters) {
        // An end of 0 or less means no end. For example, a start of 0 and an end of 0 give BETWEEN
        // 0 AND Long.MAX_VALUE, which covers every row.
        return filters.endDate() > 0 ? filters.endDate() : Long.MAX_VALUE;
    }
}
