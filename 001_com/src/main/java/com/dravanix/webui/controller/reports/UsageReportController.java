/*
 * Serves a usage report for the logged-in user, who is looked up through FindLoggedInUserService
 * on every request and every export. A GET without a download parameter renders the HTML straight
 * away and records an audit entry. With a download parameter, the GET passes a model holding only
 * the period to the inherited handleDownload instead. A POST re-renders the HTML for the posted
 * period and is audited every time. Dependencies arrive through @Autowired setters, so the fields
 * stay null until Spring has injected them.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.model.IUser;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.IDynamicReportService;
import com.dravanix.webui.controller.DRAVANIXModelAndView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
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
@RequestMapping("webui/reports/usageReport*")
public class UsageReportController extends AbstractReportController {

    private FindLoggedInUserService findLoggedInUserService;
    private MessageSource messageSource;
    private IDynamicReportService dynamicReportServiceImpl;

    @Override
    protected void createPdfContent(HttpServletRequest request, Locale locale, OutputStream os) {
        // The report is always built for the user logged in at export time; no user is taken from
        // the request.
        Long from = getDate(request, "STARTDATE");
        Long to = getDate(request, "ENDDATE");
        dynamicReportServiceImpl.createUsageReportPDF(findLoggedInUserService.findLoggedInUser(), from, to, locale, os);
    }

    @Override
    protected void createCSVContent(HttpServletRequest request, Locale locale, OutputStream os) {
        Long from = getDate(request, "STARTDATE");
        Long to = getDate(request, "ENDDATE");
        dynamicReportServiceImpl.createUsageReportCSV(findLoggedInUserService.findLoggedInUser(), from, to, locale, os);
    }

    @Override
    protected String getFilenamePrefix(Locale locale) {
        // Produces the localized label, a space and the username, or the label followed by "
        // unknownUser" when no user is found.
        String yourUsageText = messageSource.getMessage("reports.your.usage", null, locale);
        IUser loggedInUser = findLoggedInUserService.findLoggedInUser();
        if (loggedInUser != null) {
            return yourUsageText + " " + loggedInUser.getUsername();
        }
        return yourUsageText + " unknownUser";
    }

    @Override
    protected void auditGenerated(com.dravanix.server.manager.report.generic.ExportFormat format,
            HttpServletRequest request, java.util.Map<String, Object> model) {
        recordGenerated(com.dravanix.reporting.audit.ReportType.USAGE, format,
                com.dravanix.reporting.audit.ReportParameters.none()
                        .withPeriod(getDate(request, "STARTDATE"), getDate(request, "ENDDATE")));
    }

    @GetMapping
    public ModelAndView handleRequestInternal(HttpServletRequest request,
                                              HttpServletResponse response,
                                              @RequestParam(value = "download", required = false) String downloadParam,
                                              @RequestParam(value = "startdate", required = false) Long defaultDateFrom,
                                              @RequestParam(value = "enddate", required = false) Long defaultDateTo,
                                              Locale locale) throws IOException {

        Long startDate;
        Long endDate;
        // Both bounds must be present to be used. If either is missing, both fall back to 0L, e.g.
        // a request with only startdate still yields 0L and 0L.
        if (defaultDateFrom != null && defaultDateTo != null) {
            startDate = convertDate(defaultDateFrom);
            endDate = convertDate(defaultDateTo);
        } else {
            startDate = 0L;
            endDate = 0L;
        }
        // A mutable HashMap because reportInHtml is added only on the non-download branch.
        Map<String, Object> model = new HashMap<>();
        model.put("startDate", startDate);
        model.put("endDate", endDate);
        // A plain page view builds and audits the HTML here without going through handleDownload;
        // only download requests reach handleDownload.
        if (downloadParam == null) {
            IUser loggedInUser = findLoggedInUserService.findLoggedInUser();
            String reportInHtml = dynamicReportServiceImpl.createUsageReportHTML(loggedInUser, startDate, endDate, locale);
            recordGenerated(com.dravanix.reporting.audit.ReportType.USAGE, com.dravanix.server.manager.report.generic.ExportFormat.HTML,
                    com.dravanix.reporting.audit.ReportParameters.none()
                            .withPeriod(startDate, endDate));
            model.put("reportInHtml", reportInHtml);
            return new DRAVANIXModelAndView(this, "items", model);
        }
        // The download model carries just the two dates.
        return handleDownload(request, response, downloadParam, locale, model);
    }

    @PostMapping
    public ModelAndView handleRequestInternalPost(@RequestParam(value = "STARTDATE", required = false) Long startDate,
                                                  @RequestParam(value = "ENDDATE", required = false) Long endDate,
                                                  Locale locale) {

        // Unlike the GET, each date is converted separately, and a missing one is passed to
        // convertDate as null.
        Long convertedStartDate = convertDate(startDate);
        Long convertedEndDate = convertDate(endDate);
        String reportInHtml = dynamicReportServiceImpl.createUsageReportHTML(findLoggedInUserService.findLoggedInUser(),
                convertedStartDate, convertedEndDate, locale);
        // Every POST is audited; there is no GENERATE check like the one in the delivery report.
        recordGenerated(com.dravanix.reporting.audit.ReportType.USAGE, com.dravanix.server.manager.report.generic.ExportFormat.HTML,
                com.dravanix.reporting.audit.ReportParameters.none().withPeriod(convertedStartDate, convertedEndDate));

        Map<String, Object> model = Map.of("reportInHtml", reportInHtml,
                "startDate", convertedStartDate,
                "endDate", convertedEndDate);
        return new DRAVANIXModelAndView(this, "items", model);
    }

    /**
     * Setter injection: all three setters must have run before any handler or export method is
     * called.
     */
    @Autowired
    public void setFindLoggedInUserService(FindLoggedInUserService findLoggedInUserService) {
        this.findLoggedInUserService = findLoggedInUserService;
    }

    /**
     * Qualified by the bean name dynamicReportService.
     */
    @Autowired
    public void setDynamicReportServiceImpl(@Qualifier("dynamicReportService") IDynamicReportService dynamicReportServiceImpl) {
        this.dynamicReportServiceImpl = dynamicReportServiceImpl;
    }

    @Autowired
    public void setMessageSource(@Qualifier("messageSource") MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
