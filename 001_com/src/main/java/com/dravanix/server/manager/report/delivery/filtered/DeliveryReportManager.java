/*
 * Builds the delivery report: the deliveries created in the period with their download counts, for
 * all users or only those whose address starts with one of the given filters. Rows are read slice by
 * slice from the request's page until the request's row limit.
 */
package com.dravanix.server.manager.report.delivery.filtered;

import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.server.info.DeliveryInfoReportEntity;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.caching.ListReportData;
import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;
import com.dravanix.server.manager.report.generic.AbstractReportManager;
import com.dravanix.server.manager.report.generic.ListReportDataSource;
import com.dravanix.server.manager.report.generic.ReportDateRangeFilters;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.webui.reportmetadata.DeliveryReportMetaDataUtilImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import net.sf.jasperreports.engine.JRDataSource;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DeliveryReportManager extends AbstractReportManager {

    private final DeliveryReportTemplate reportTemplate;

    @Override
    public CachedReportObject createReport(ReportRequestTransferObject request) {
        // This is read once per build, so every page query below passes the same user UUID, which
        // is null when nobody is logged in.
        String userUuid = loggedInUserUuid();
        List<DeliveryInfoReportEntity> rows = new ArrayList<>();
        // A maxEntries of zero or less lifts the limit, and readPages then keeps reading until the
        // repository reports no further slice.
        int max = request.getMaxEntries() > 0 ? request.getMaxEntries() : Integer.MAX_VALUE;
        // Without filters, one paged query covers all deliveries of the period. With filters, the
        // kept prefixes share one list and one limit: with max 100, if the first prefix yields 100
        // rows, readPages adds nothing for the rest.
        if (request.getUserEmails().isEmpty()) {
            ListReportData.readPages(rows, max, request.getPageable(), p -> deliveryRepository.findReportEntitiesEventBased(request.getStartDate(),
                    request.getEndDate(), Set.of(), Set.of(), userUuid, DeliveryEventType.DOWNLOADED, p));
        } else {
            for (String address : withoutCoveredFilters(request.getUserEmails())) {
                // Each prefix restarts from the request's page, so a request for page 2 reads page
                // 2 of each prefix's own results, not page 2 of the combined list.
                ListReportData.readPages(rows, max, request.getPageable(), p -> deliveryRepository.findReportEntitiesEventBasedByAddress(
                        request.getStartDate(), request.getEndDate(), address, Set.of(), Set.of(), userUuid,
                        DeliveryEventType.DOWNLOADED, p));
            }
        }
        // The precomputed row count stays at -1 here, which setDataInReportTemplate reads as
        // unset; a caller that knows the total sets it afterwards.
        return new DeliveryReportData(request, rows);
    }

    public int getReportRowCountByDateRange(ReportDateRangeFilters filters, List<String> userEmails) {
        String userUuid = loggedInUserUuid();
        if (userEmails.isEmpty()) {
            return (int) deliveryRepository.countAllEventBased(filters.startDate(), filters.endDate(), Set.of(), Set.of(), userUuid);
        }
        // Each kept prefix is counted on its own with the same period and user as createReport,
        // and the long sum is cast to int.
        return (int) withoutCoveredFilters(userEmails).stream().mapToLong(address -> deliveryRepository.countAllEventBasedByAddress(filters.startDate(),
                filters.endDate(), address, Set.of(), Set.of(), userUuid)).sum();
    }

    /** Keeps each address prefix filter once, dropping those already covered by a shorter filter. */
    private static List<String> withoutCoveredFilters(Collection<String> filters) {
        List<String> kept = new ArrayList<>();
        for (String filter : filters) {
            // A filter is dropped when a strictly shorter filter is its prefix, so deliveries
            // matching both are not read or counted twice. Example: [ab, abc, x, ab] keeps [ab,
            // x], because abc is covered by ab and the second ab is already kept. An empty filter
            // covers every longer one.
            if (filters.stream().noneMatch(other -> other.length() < filter.length() && filter.startsWith(other))
                    && !kept.contains(filter)) {
                kept.add(filter);
            }
        }
        return kept;
    }

    private static String loggedInUserUuid() {
        IUser user = AuthenticationHelper.getLoggedInUser();
        return user != null ? user.getUuid() : null;
    }

    @Override
    protected JRDataSource createDataSource(ICachedReportObject object) {
        // Only a DeliveryReportData, as built by createReport, may reach here; any other object
        // fails the cast.
        return new ListReportDataSource(((DeliveryReportData) object).getRows());
    }

    /** The row count shown is the caller's precomputed total when there is one, else the rows read. */
    @Override
    protected void setDataInReportTemplate(ICachedReportObject object) {
        DeliveryReportData report = (DeliveryReportData) object;
        ReportRequestTransferObject request = report.getReportRequestTransferObject();
        // Example: a precomputed total of 250 with a page size of 20 gives ceil(250 / 20) = 13
        // pages. With no total, the rows actually read are counted instead.
        int rows = report.getPrecomputedRowCount() >= 0 ? report.getPrecomputedRowCount() : report.getRows().size();
        int pageSize = request.getPageable() != null ? request.getPageable().getPageSize() : getDefaultPageSize();
        reportTemplate.setDataInReportTemplate(request.getStartDate(), request.getEndDate(), request.getLocale(), rows,
                report.getCurrentPage(), (int) Math.ceil((double) rows / pageSize));
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> getMetaData() {
        return DeliveryReportMetaDataUtilImpl.createColumnMetadata();
    }

    @Override
    protected AbstractJasperReportTemplate getReportTemplate() {
        return reportTemplate;
    }
}
