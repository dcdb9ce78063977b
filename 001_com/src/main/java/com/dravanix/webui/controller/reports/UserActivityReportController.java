/*
 * Serves the user activity report as an HTML page or as a PDF or CSV export, and records an audit
 * entry each time one is produced. The class fills in the hooks that AbstractReportController
 * calls: content writers for each format, a localized file name prefix, and the audit step. GET
 * builds the HTML only when no download parameter is present, and passes everything on to
 * handleDownload. POST always renders the HTML and audits it. This report takes no user input, so
 * every audit entry uses ReportParameters.none().
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.reporting.audit.ReportParameters;
import com.dravanix.reporting.audit.ReportType;
import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.generic.ExportFormat;
import com.dravanix.service.IDynamicReportService;
import com.dravanix.webui.controller.DRAVANIXModelAndView;
import com.dravanix.webui.reportmetadata.UsersReportMetaDataUtilImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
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
@RequestMapping("webui/admin/reports/userActivityReport*")
public class UserActivityReportController extends AbstractReportController {
	@Autowired
	@Qualifier("messageSource")
	private MessageSource messageSource;

	@Autowired
	private IDynamicReportService dynamicReportServiceImpl;

	/**
	 * Both export hooks ignore the request because this report takes no filter or options. Only
	 * the locale and the target stream reach the service.
	 */
	@Override
	protected void createPdfContent(HttpServletRequest request, Locale locale, OutputStream os) {
		dynamicReportServiceImpl.createUserActivityReportPDF(locale, os);
	}

	@Override
	protected void createCSVContent(HttpServletRequest request, Locale locale, OutputStream os) {
		dynamicReportServiceImpl.createUserActivityReportCSV(locale, os);
	}

	/**
	 * The export file name starts with the localized report heading, so it changes with the
	 * request locale.
	 */
	@Override
	protected String getFilenamePrefix(Locale locale) {
		return messageSource.getMessage("report.user.activity.heading", null, locale);
	}

	/**
	 * The format comes from the caller. The request and model are not used, because this report
	 * has nothing to audit beyond its type and format.
	 */
	@Override
	protected void auditGenerated(ExportFormat format, HttpServletRequest request,
			Map<String, Object> controllerModel) {
		recordGenerated(ReportType.USER_ACTIVITY, format, ReportParameters.none());
	}

	/**
	 * GET serves both the page view and the exports. With no download parameter it renders and
	 * audits the HTML here. With any download value it skips the HTML, and handleDownload gets the
	 * same model with an empty report.
	 */
	@GetMapping
	public ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "download", required = false) String downloadParam, Locale locale) throws IOException {
		// The empty default matters because Map.of throws NullPointerException on null values, so
		// a null here would break every download request.
		String reportHtml = "";
		if (downloadParam == null) {
			reportHtml = dynamicReportServiceImpl.createUserActivityReportHTML(locale);
			recordGenerated(ReportType.USER_ACTIVITY, ExportFormat.HTML, ReportParameters.none());
		}
		return handleDownload(request, response, downloadParam, locale, Map.of(
				"columnMetaData", UsersReportMetaDataUtilImpl.createColumnMetadata(),
				"maxItems", Integer.valueOf(5000),
				"reportInHtml", reportHtml
		));
	}

	/**
	 * Unlike GET, the POST model carries no columnMetaData entry and is rendered directly as the
	 * "items" view.
	 */
	@PostMapping
	public ModelAndView handleRequestInternalPost(Locale locale) {
		String reportHtml = dynamicReportServiceImpl.createUserActivityReportHTML(locale);
		recordGenerated(ReportType.USER_ACTIVITY, ExportFormat.HTML, ReportParameters.none());
		Map<String, Object> controllerModel = Map.of(
				"maxItems", Integer.valueOf(5000),
				"reportInHtml", reportHtml
		);
		return new DRAVANIXModelAndView(this, "items", controllerModel);
	}
}
