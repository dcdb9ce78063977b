/*
 * Builds the SecuRooms report: one page of data rooms with their name and whether they are
 * end-to-end encrypted, sorted by one of the report's columns.
 */
package com.dravanix.server.manager.report.securooms;

import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.caching.ListReportData;
import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;
import com.dravanix.server.manager.report.generic.GlobalReportManager;
import com.dravanix.server.manager.report.generic.ListReportDataSource;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.webui.reportmetadata.SecuroomsReportMetaDataUtilImpl;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import net.sf.jasperreports.engine.JRDataSource;

import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Serves one page of data rooms. It runs plain SQL through JdbcTemplate and caches that page as a
 * list of maps.
 */
@Component
@RequireGlobalReportAccess
@RequiredArgsConstructor
public class SecuroomReportManager extends GlobalReportManager {

    /**
     * Maps sort keys to SQL column names. The ORDER BY clause is built as text, so only these two
     * column names can reach it; any other key falls back to NAME.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of("name", "NAME", "encrypted", "ENCRYPTED");

    private final SecuroomReportTemplate reportTemplate;
    private final JdbcTemplate jdbcTemplate;

    @Override
    public CachedReportObject createReport(ReportRequestTransferObject request) {
        var pageable = request.getPageable();
        // Only the first sort order is used. An unsorted pageable sorts by name, ascending.
        Sort.Order order = pageable.getSort().stream().findFirst().orElse(Sort.Order.asc("name"));
        // ID breaks ties, so rows with equal names or flags keep a fixed order from page to page.
        // The page size and offset are bound as parameters: page 2 of size 25 gives LIMIT 25
        // OFFSET 50. Each row becomes a map keyed by the lowercase field names that ReportRows
        // looks up, with the encrypted flag as the text "true" or "false".
        List<Map<String, Object>> rows = jdbcTemplate.query("SELECT NAME, ENCRYPTED FROM DATAROOMDATABASEENTITY ORDER BY "
                        + SORT_COLUMNS.getOrDefault(order.getProperty(), "NAME") + (order.isAscending() ? " ASC" : " DESC")
                        + ", ID LIMIT ? OFFSET ?",
                (rs, _) -> Map.of("name", rs.getString("NAME"), "encrypted", String.valueOf(rs.getBoolean("ENCRYPTED"))),
                pageable.getPageSize(), pageable.getOffset());
        // Only the rows of the requested page are cached with the request.
        return new ListReportData<>(request, rows);
    }

    @Override
    public int getReportRowCount() {
        // Counts every data room, whatever the page, as the total row count.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DATAROOMDATABASEENTITY", Integer.class);
    }

    @Override
    protected JRDataSource createDataSource(ICachedReportObject object) {
        // The cast relies on the cached object having come from createReport, which always builds
        // a ListReportData.
        return new ListReportDataSource(((ListReportData<?>) object).getRows());
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> getMetaData() {
        return SecuroomsReportMetaDataUtilImpl.createColumnMetadata();
    }

    @Override
    protected AbstractJasperReportTemplate getReportTemplate() {
        return reportTemplate;
    }
}
