/*
 * Builds the users report: the users whose address contains the filter and whom the logged-in user
 * administers, with their storage use, read page by page up to the request's row limit.
 */
package com.dravanix.server.manager.report.users;

import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.caching.ListReportData;
import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;
import com.dravanix.server.manager.report.generic.AbstractReportManager;
import com.dravanix.server.manager.report.generic.ListReportDataSource;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.webui.reportmetadata.UsersReportMetaDataUtilImpl;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import net.sf.jasperreports.engine.JRDataSource;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UsersReportManager extends AbstractReportManager {

    /**
     * Users are fetched from the repository 500 at a time.
     */
    private static final int DB_PAGE_SIZE = 500;

    private final UsersReportTemplate reportTemplate;
    private final FindGroupsForLoggedInUser findGroupsForLoggedInUser;

    @Override
    public CachedReportObject createReport(ReportRequestTransferObject request) {
        // A missing filter becomes an empty mask, so the repository is never given null.
        String mask = request.getUserFilter() == null ? "" : request.getUserFilter();
        // A limit of 0 or less means no limit. A positive limit is passed to readPages as the most
        // rows to gather, apart from the 500-row page size.
        int max = request.getMaxEntries() > 0 ? request.getMaxEntries() : Integer.MAX_VALUE;
        // Both group sets are loaded once, before reading, so every page is queried with the same
        // access restrictions for the logged-in user.
        var groupsWithoutAccess = findGroupsForLoggedInUser.getGroupsLoggedInUserHasNoAccessOn();
        var groupsWithRestrictedAccess = findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        List<UserReportDataItem> rows = new ArrayList<>();
        // The two false flags are passed to the repository as they stand on every page.
        ListReportData.readPages(rows, max, Pageable.ofSize(DB_PAGE_SIZE),
                p -> userRepository.findPageDrivenUserReport(mask, groupsWithoutAccess, groupsWithRestrictedAccess, false, false, p));
        // The cached object keeps the request, whose locale setDataInReportTemplate reads back.
        return new ListReportData<>(request, rows);
    }

    @Override
    protected JRDataSource createDataSource(ICachedReportObject object) {
        // The cast relies on createReport having produced a ListReportData.
        return new ListReportDataSource(((ListReportData<?>) object).getRows());
    }

    @Override
    protected void setDataInReportTemplate(ICachedReportObject object) {
        var report = (ListReportData<?>) object;
        // The users report has no period, so the start and end dates are null. The count is the
        // number of rows actually read, which can be capped by the request's row limit.
        reportTemplate.setDataInReportTemplate(null, null, report.getReportRequestTransferObject().getLocale(), report.getRows().size());
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> getMetaData() {
        return UsersReportMetaDataUtilImpl.createColumnMetadata();
    }

    @Override
    protected AbstractJasperReportTemplate getReportTemplate() {
        return reportTemplate;
    }
}
