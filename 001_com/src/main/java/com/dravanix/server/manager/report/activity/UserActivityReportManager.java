/*
 * Builds the user activity report. createReport wraps the request and the user repository into a
 * UserActivityReportData, and createDataSource reads that object's rows through a pageable
 * JasperReports data source. The column metadata and the injected template reach the
 * GlobalReportManager base through the overridden hooks, and the class-level annotation applies
 * the global report access check to its methods.
 */
package com.dravanix.server.manager.report.activity;

import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.GlobalReportManager;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.persistence.custom.JRPageableUserActivityInfoDataSource;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.webui.reportmetadata.UserActivityReportMetaDataUtilImpl;

import java.util.List;

import lombok.Getter;

import net.sf.jasperreports.engine.JRDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
@RequireGlobalReportAccess
public class UserActivityReportManager extends GlobalReportManager {

    /**
     * Rows are fetched from the database in pages of 500 rather than all at once.
     */
    private static final int DB_PAGE_SIZE = 500;

    @Getter
    private UserActivityReportTemplate reportTemplate;
    private IUserRepository userActivityInfoRepository;
    private final List<DynamicReportColumnDefinitionMetaData> metaData = UserActivityReportMetaDataUtilImpl
            .createColumnMetadata();


    @Override
    protected JRDataSource createDataSource(ICachedReportObject report) {
        // The cast only holds for objects made by createReport, and the row count is capped at the
        // report's maxEntries.
        return new JRPageableUserActivityInfoDataSource((UserActivityReportData) report, Pageable.ofSize(DB_PAGE_SIZE),
                report.getMaxEntries());
    }

    @Override
    public CachedReportObject createReport(ReportRequestTransferObject reportRequestTransferObject) {
        return new UserActivityReportData(reportRequestTransferObject, userActivityInfoRepository);
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> getMetaData() {
        return metaData;
    }

    @Override
    protected void setDataInReportTemplate(ICachedReportObject report) {
        CachedReportObject rdo = (CachedReportObject) report;
        // No start or end date is passed, only the request locale, and -1 goes in the last
        // argument, where the monthly manager passes its number of delivery report infos.
        reportTemplate.setDataInReportTemplate(null, null, rdo.getReportRequestTransferObject().getLocale(), -1);
    }

    @Autowired
    public void setReportTemplate(UserActivityReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    /**
     * Setter-injected repository that createReport hands to every new UserActivityReportData.
     */
    @Autowired
    public void setUserActivityInfoRepository(IUserRepository userActivityInfoRepository) {
        this.userActivityInfoRepository = userActivityInfoRepository;
    }
}
