/*
 * Serves the users report as an HTML page or as a PDF or CSV export, driven by an optional user
 * filter (FILTER-1) and a checkbox (CHECKBOX-1). GET returns the first-load form state and hands
 * exports to handleDownload. The export hooks read both values straight from the request
 * parameters. POST reads them as bound parameters, renders the HTML and audits it with the trimmed
 * filter. Dependencies arrive through setter injection, so both fields stay null until the setters
 * have run.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.reporting.audit.ReportParameters;
import com.dravanix.reporting.audit.ReportType;
import com.dravanix.server.manager.report.generic.ExportFormat;
import com.dravanix.server.util.ReportUtil;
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
@RequestMapping("webui/reports/usersReport*")
public class UsersReportController extends AbstractReportController {
	private MessageSource messageSource;
	private IDynamicReportService dynamicReportServiceImpl;
	
	@Override
	protected void createPdfContent(HttpServletRequest request, Locale locale, OutputStream os) {
		// Boolean.valueOf returns true only for the text "true" in any case. A missing or
		// unchecked CHECKBOX-1 (null) therefore means false in exports.
		dynamicReportServiceImpl.createUsersReportPDF(
				userFilterOrEmpty(request.getParameter("FILTER-1")),
				locale,
				Boolean.valueOf(request.getParameter("CHECKBOX-1")),
				os);
	}

	@Override
	protected void createCSVContent(HttpServletRequest request, Locale locale, OutputStream os) {
		dynamicReportServiceImpl.createUsersReportCSV(
				userFilterOrEmpty(request.getParameter("FILTER-1")),
				locale,
				Boolean.valueOf(request.getParameter("CHECKBOX-1")),
				os);
	}

	/**
	 * Turns a missing filter into an empty string and strips surrounding whitespace, so "  smith "
	 * becomes "smith" and null becomes "". Exports and POST both go through this, so they filter
	 * the same way.
	 */
	private static String userFilterOrEmpty(String rawUserFilter) {
		return rawUserFilter == null ? "" : rawUserFilter.trim();
	}

	@Override
	protected String getFilenamePrefix(Locale locale) {
		return messageSource.getMessage("reports.global.users", null, locale);
	}

	/**
	 * The audit stores FILTER-1 exactly as sent, without the null-to-empty and trim step that the
	 * export itself applies.
	 */
	@Override
	protected void auditGenerated(ExportFormat format, HttpServletRequest request,
			Map<String, Object> controllerModel) {
		recordGenerated(ReportType.USERS, format, ReportParameters.none()
				.withUserFilter(request.getParameter("FILTER-1")));
	}

	/**
	 * First page load: the checkbox is pre-checked and firstLoad is true. No reportInHtml is
	 * supplied, so the initial page carries no report until the form is posted.
	 */
	@GetMapping
	public ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value="download", required=false) String downloadParam, Locale locale) throws IOException {
			return handleDownload(request, response, downloadParam, locale, Map.of(
					"firstLoad", Boolean.valueOf(true),
					"checkbox1", "checked",
					"columnMetaData", UsersReportMetaDataUtilImpl.createColumnMetadata(),
					"maxItems", Integer.valueOf(5000)
					));
	}

	/**
	 * showHomeDirs is a boxed Boolean and is null when the checkbox is absent. It is passed
	 * unchanged to both the HTML service and ReportUtil.
	 */
	@PostMapping
	public ModelAndView handleRequestInternalPost(@RequestParam(value="FILTER-1", required=false) String userFilter,
			@RequestParam(value="CHECKBOX-1", required=false) Boolean showHomeDirs,
			Locale locale) {

		// The trimmed filter drives the report and the audit entry, and is echoed back into the
		// form as userFilter, so all three agree.
		var userFilterReport = userFilterOrEmpty(userFilter);
		String reportHtml = dynamicReportServiceImpl.createUsersReportHTML(userFilterReport, locale, showHomeDirs);
		recordGenerated(ReportType.USERS, ExportFormat.HTML, ReportParameters.none()
				.withUserFilter(userFilterReport));

		// firstLoad false, together with the posted checkbox state, lets the view show the user's
		// own choices instead of the GET defaults.
		Map<String, Object> controllerModel = Map.of(
				"columnMetaData", UsersReportMetaDataUtilImpl.createColumnMetadata(),
				"firstLoad", Boolean.valueOf(false),
				"checkbox1", ReportUtil.convertToHtmlSyntaxOfCheckbox(showHomeDirs),
				"userFilter", userFilterReport,
				"reportInHtml", reportHtml,
				"maxItems", Integer.valueOf(5000)
		);

		return new DRAVANIXModelAndView(this, "items", controllerModel);
	}

	@Autowired
	public void setDynamicReportServiceImpl(IDynamicReportService dynamicReportServiceImpl) {
		this.dynamicReportServiceImpl = dynamicReportServiceImpl;
	}

	@Autowired
	public void setMessageSource(@Qualifier("messageSource") MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
