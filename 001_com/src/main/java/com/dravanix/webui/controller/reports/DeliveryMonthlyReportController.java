/*
 * Serves the monthly delivery report for a period and a chosen sort. A GET without a download
 * parameter shows a first-load page with localized sort labels and zero dates. A GET with a
 * download parameter streams PDF or CSV through the base class, reading STARTDATE, ENDDATE,
 * SORTING-ORDER and COLUMN-TO-BE-SORTED from the query string. A POST builds the HTML report for
 * the submitted values. Dates arrive in seconds and are converted to milliseconds before they
 * reach the report service or the audit.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.reporting.audit.ReportParameters;
import com.dravanix.reporting.audit.ReportType;
import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.generic.ExportFormat;
import com.dravanix.service.IDynamicReportService;
import com.dravanix.webui.controller.DRAVANIXModelAndView;
import com.dravanix.webui.reportmetadata.DeliveryMonthlyReportMetaDataUtilImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequireGlobalReportAccess
@RequestMapping("webui/reports/deliveryMonthlyReport*")
public class DeliveryMonthlyReportController extends AbstractReportController {

    @Autowired
    @Qualifier("messageSource")
    private MessageSource messageSource;
    @Autowired
    private IDynamicReportService dynamicReportServiceImpl;

    @Override
    protected void createPdfContent(HttpServletRequest req, Locale locale, OutputStream output) {
        // Both dates go through getDate, so each must be present and numeric; the sort order is
        // passed before the sort column.
        dynamicReportServiceImpl.createDeliveryMonthlyReportPDF(getDate(req, "STARTDATE"),
                getDate(req, "ENDDATE"), locale,
                req.getParameter("SORTING-ORDER"), req.getParameter("COLUMN-TO-BE-SORTED"),
                output);
    }

    @Override
    protected void createCSVContent(HttpServletRequest req, Locale locale, OutputStream output) {
        // Takes the same parameters as the PDF writer, so both formats cover the same period and
        // sort for a given query.
        dynamicReportServiceImpl.createDeliveryMonthlyReportCSV(getDate(req, "STARTDATE"),
                getDate(req, "ENDDATE"), locale,
                req.getParameter("SORTING-ORDER"), req.getParameter("COLUMN-TO-BE-SORTED"),
                output);
    }

    @Override
    protected String getFilenamePrefix(Locale locale) {
        // The prefix comes from the message bundle; the base class later replaces any whitespace
        // in it with underscores.
        return messageSource.getMessage("reports.global.deliveryMonthly", null, locale);
    }

    @Override
    protected void auditGenerated(ExportFormat exportFormat, HttpServletRequest request, Map<String, Object> model) {
        // The dates are parsed again from the request, so the audited period matches the one the
        // download used.
        recordGenerated(ReportType.DELIVERY_MONTHLY, exportFormat,
                ReportParameters.none().withPeriod(getDate(request, "STARTDATE"),
                        getDate(request, "ENDDATE")));
    }

    @GetMapping()
    public ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response,
                                              @RequestParam(value = "download", required = false) String download, Locale locale) throws IOException {

        // This model never holds the sort keys, so handleDownload takes the plain CSV writer for
        // downloads from this handler.
        Map<String, Object> model = new HashMap<>();
        model.put("firstLoad", true);
        model.put(START_DATE, 0L);
        model.put(END_DATE, 0L);
        model.put("columnMetaData", DeliveryMonthlyReportMetaDataUtilImpl.createColumnMetadata());
        // On the first load, directionFilter and criteriaFilter hold localized button labels,
        // whereas the POST stores the submitted values under the same keys.
        model.put("directionFilter", messageSource.getMessage("report.buttonOrder.jsp", null, locale));
        model.put("criteriaFilter", messageSource.getMessage("report.buttonSortBy.jsp", null, locale));
        // Labels are listed ascending first, then descending; the POST builds the same list in the
        // same order.
        ArrayList<String> filterDirection = new ArrayList<>();
        filterDirection.add(messageSource.getMessage("report.fileAscending.jsp", null, locale));
        filterDirection.add(messageSource.getMessage("report.fileDescending.jsp", null, locale));
        model.put("filterDirection", filterDirection);

        return handleDownload(request, response, download, locale, model);
    }

    @PostMapping
    public ModelAndView handleRequestInternalPost(
            @RequestParam(value = "STARTDATE", required = false) Long startDate,
            @RequestParam(value = "ENDDATE", required = false) Long endDate,
            @RequestParam(value = "SORTING-ORDER", required = false) String directionFilter,
            @RequestParam(value = "COLUMN-TO-BE-SORTED", required = false) String criteriaFilter, Locale locale) {

        // Seconds become milliseconds here, so 86400 becomes 86400000.
        final Long startDateLong = convertDate(startDate);
        final Long endDateLong = convertDate(endDate);

        // The sort values are passed to the report service exactly as submitted.
        final String reportInHTML = dynamicReportServiceImpl.createDeliveryMonthlyReportHTML(startDateLong, endDateLong, locale, directionFilter, criteriaFilter);

        // recordGenerated is called directly here, without the isRecordingEnabled check that
        // guards the download audits.
        recordGenerated(ReportType.DELIVERY_MONTHLY, ExportFormat.HTML, ReportParameters.none().withPeriod(startDateLong, endDateLong));

        Map<String, Object> model = new HashMap<>();
        model.put("columnMetaData", DeliveryMonthlyReportMetaDataUtilImpl.createColumnMetadata());
        ArrayList<String> filterDirection = new ArrayList<>();
        filterDirection.add(messageSource.getMessage("report.fileAscending.jsp", null, locale));
        filterDirection.add(messageSource.getMessage("report.fileDescending.jsp", null, locale));
        model.put("filterDirection", filterDirection);
        model.put("firstLoad", false);
        // The model returns the generated HTML together with the converted millisecond dates and
        // the submitted sort values.
        model.put("reportInHtml", reportInHTML);
        model.put("startDate", startDateLong);
        model.put("endDate", endDateLong);
        model.put("directionFilter", directionFilter);
        model.put("criteriaFilter", criteriaFilter);
        return new DRAVANIXModelAndView(this, "items", model);
    }
}
