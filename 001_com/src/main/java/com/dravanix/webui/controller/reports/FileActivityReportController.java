/*
 * Binds the generic global report flow of GlobalReportController to the file activity report. It
 * passes an ActivityReportManager and the FILE_ACTIVITY audit type up to the base, and supplies
 * the activity column metadata, the default sort column and the message key for the file name.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.files.ActivityReportManager;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IDynamicReportService;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.webui.reportmetadata.ActivityReportMetadataUtilImpl;

import java.util.List;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("webui/reports/fileActivityReport*")
@RequireGlobalReportAccess
public class FileActivityReportController extends GlobalReportController {


    public FileActivityReportController(IDynamicReportService dynamicReportServiceImpl,
                                        MessageSource messageSource, ActivityReportManager activityReportManager) {
        super(dynamicReportServiceImpl, messageSource, activityReportManager,
                com.dravanix.reporting.audit.ReportType.FILE_ACTIVITY);
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> createColumnMetadata() {
        return ActivityReportMetadataUtilImpl.createColumnMetadata();
    }

    @Override
    protected IReportColumnMetadata getDefaultColumnToSort() {
        // Used whenever the sort field is blank. Because getUserColumnToSort is not overridden, a
        // non-blank sort field resolves to null here.
        return ActivityReportMetadataUtilImpl.COLUMN2_HAPPENDAT;
    }

    @Override
    protected String getFilenamePrefix() {
        return "reports.global.file.activity";
    }
}
