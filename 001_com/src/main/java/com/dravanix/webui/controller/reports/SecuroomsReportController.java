/*
 * Binds the global report flow to the securooms report. It passes a SecuroomReportManager and the
 * SECUROOMS audit type to GlobalReportController and overrides every hook, including the user sort
 * lookup. Both GET and POST can therefore resolve a column the user has chosen.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.securooms.SecuroomReportManager;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IDynamicReportService;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;
import com.dravanix.webui.reportmetadata.SecuroomsReportMetaDataUtilImpl;

import java.util.List;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("webui/reports/securoomsReport*")
@RequireGlobalReportAccess
public class SecuroomsReportController extends GlobalReportController {

    public SecuroomsReportController(IDynamicReportService dynamicReportServiceImpl,
                                     MessageSource messageSource,
                                     SecuroomReportManager securoomReportManager) {
        super(dynamicReportServiceImpl, messageSource, securoomReportManager,
                com.dravanix.reporting.audit.ReportType.SECUROOMS);
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> createColumnMetadata() {
        return SecuroomsReportMetaDataUtilImpl.createColumnMetadata();
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> getSortingColumnsList() {
        // Only the columns that ReportColumnMetadataUtils selects from the securooms column set
        // are placed in the model as columnMetaData.
        return ReportColumnMetadataUtils.getSortingColumnsList(SecuroomsReportMetaDataUtilImpl.getColumns());
    }

    /**
     * Securooms default to ascending order on the name column, which reverses the base class
     * default.
     */
    @Override
    protected boolean isDefaultSortingAscending() {
        return true;
    }

    @Override
    protected IReportColumnMetadata getDefaultColumnToSort() {
        return SecuroomsReportMetaDataUtilImpl.COLUMN_NAME;
    }

    @Override
    protected IReportColumnMetadata getUserColumnToSort(String columnKeyName) {
        // Maps the COLUMN-FOR-SORTING-FIELD value to a column by searching
        // SecuroomsReportMetaDataUtilImpl.values().
        return ReportColumnMetadataUtils.getReportColumnMetadata(columnKeyName,
                SecuroomsReportMetaDataUtilImpl.values());
    }

    @Override
    protected String getFilenamePrefix() {
        return "reports.global.securooms";
    }
}
