/*
 * Serves the delivery download protocol report, optionally filtered by a semicolon-separated list
 * of user e-mails. A GET without a download parameter renders the unfiltered HTML report. A GET
 * with one streams a PDF or CSV through the base class, taking the filter from the FILTER-1 query
 * parameter. A POST renders the HTML report for the submitted filter. HTML renders are audited
 * directly, and downloads are audited through auditGenerated.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.reporting.audit.ReportParameters;
import com.dravanix.reporting.audit.ReportType;
import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.generic.ExportFormat;
import com.dravanix.service.IDynamicReportService;
import com.dravanix.webui.controller.DRAVANIXModelAndView;
import com.dravanix.webui.reportmetadata.DeliveryDownloadProtocolReportMetaDataUtilImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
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
@RequestMapping("webui/reports/deliveryDownloadProtocolReport*")
public class DeliveryDownloadProtocolReportController extends AbstractReportController {

    /**
     * Resolves the localized file name prefix.
     */
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messageSource;
    /**
     * Produces the report as HTML, PDF and CSV.
     */
    @Autowired
    private IDynamicReportService dynamicReportServiceImpl;


    /**
     * Trims the input and splits it on semicolons. Null or blank gives an empty list, and " a;b "
     * gives [a, b]. "a;;b" keeps an empty middle entry, while split drops trailing semicolons. The
     * result is unmodifiable.
     */
    private List<String> convertUserEmailStringToList(String usersToBeReported) {
        String userConverted = StringUtils.trimToEmpty(usersToBeReported);
        return userConverted.isEmpty() ? Collections.emptyList() : Arrays.stream(userConverted.split(";")).toList();
    }


    @Override
    protected void createPdfContent(HttpServletRequest req, Locale locale, OutputStream output) {
        // A missing FILTER-1 becomes an empty list, the same as an unfiltered report.
        dynamicReportServiceImpl
                .createDeliveryDownloadProtocolReportPDF(convertUserEmailStringToList(req.getParameter("FILTER-1")), locale, output);
    }

    @Override
    protected void createCSVContent(HttpServletRequest req, Locale locale, OutputStream output) {
        dynamicReportServiceImpl
                .createDeliveryDownloadProtocolReportCSV(convertUserEmailStringToList(req.getParameter("FILTER-1")), locale, output);
    }

    @Override
    protected String getFilenamePrefix(Locale locale) {
        return messageSource.getMessage("report.delivery.protocol.download.filename", null, locale);
    }

    @Override
    protected void auditGenerated(ExportFormat exportFormat, HttpServletRequest request, Map<String, Object> model) {
        // The raw filter string is recorded, not the parsed list.
        recordGenerated(ReportType.DELIVERY_DOWNLOAD_PROTOCOL, exportFormat,
                ReportParameters.none().withUserFilter(request.getParameter("FILTER-1")));
    }

    /**
     * Handles the report page request and CSV or PDF download requests.
     * <br>
     * Mapping URL is:<br>
     * // @formatter:off
     * <pre>
     * webui&#47;reports&#47;deliveryDownloadProtocolReport*
     * </pre>
     * // @formatter:on
     */
    @GetMapping()
    public ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response,
                                              @RequestParam(value = "download", required = false) String download, Locale locale) throws IOException {
        // Starts as an empty string rather than null because Map.of below rejects null values.
        String reportInHtml = "";

        if (download == null) {
            // Only the page view builds HTML, and always unfiltered; a download leaves
            // reportInHtml empty.
            reportInHtml = dynamicReportServiceImpl.createDeliveryDownloadProtocolReportHTML(new ArrayList<>(), locale);
            recordGenerated(ReportType.DELIVERY_DOWNLOAD_PROTOCOL, ExportFormat.HTML, ReportParameters.none());
        }

        // Map.of gives an immutable model without sorting keys, so handleDownload always uses the
        // three-argument CSV writer here.
        return handleDownload(request, response, download, locale, Map.of("columnMetaData", DeliveryDownloadProtocolReportMetaDataUtilImpl.createColumnMetadata(),
                "userEmails", "", "maxItems", 5000, "reportInHtml", reportInHtml));
    }


    /**
     * Handles the filtered report request.
     * <br>
     * Mapping URL is:<br>
     * // @formatter:off
     * <pre>
     * webui&#47;reports&#47;deliveryDownloadProtocolReport*
     * </pre>
     * // @formatter:on
     */
    @PostMapping
    public ModelAndView handleRequestInternalPost(@RequestParam(value = "FILTER-1", required = false) String usersToBeReported,
                                                  Locale locale) {
        // The parsed list drives the report, while the original string is kept for the audit and
        // echoed back into the form.
        List<String> usersList = convertUserEmailStringToList(usersToBeReported);

        final String reportInHTML = dynamicReportServiceImpl.createDeliveryDownloadProtocolReportHTML(usersList, locale);

        recordGenerated(ReportType.DELIVERY_DOWNLOAD_PROTOCOL, ExportFormat.HTML,
                ReportParameters.none().withUserFilter(usersToBeReported));

        // defaultString turns a missing filter into an empty string, which Map.of requires and
        // which leaves the form field blank.
        return new DRAVANIXModelAndView(this, "items", Map.of("columnMetaData", DeliveryDownloadProtocolReportMetaDataUtilImpl.createColumnMetadata(),
                "userEmails", StringUtils.defaultString(usersToBeReported), "maxItems", 5000,
                "reportInHtml", reportInHTML));
    }


}
