/*
 * Base for report controllers that render a report page or stream it as a PDF or CSV download. A
 * subclass supplies the content writers, a file name prefix and its audit entry. handleDownload
 * picks the branch from the download parameter, sets the response headers, writes the body to the
 * response stream, and then records the audit entry when recording is enabled. It also turns
 * second-based date parameters into milliseconds.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.reporting.audit.ReportAudit;
import com.dravanix.reporting.audit.ReportParameters;
import com.dravanix.reporting.audit.ReportType;
import com.dravanix.server.manager.report.generic.ExportFormat;
import com.dravanix.server.util.ReportUtil;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.webui.controller.DRAVANIXModelAndView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

@Log4j2
public abstract class AbstractReportController {

	/**
	 * Model keys that handleDownload checks to choose between the plain and the sorted CSV writer.
	 */
	protected static final String USER_COLUMN_FOR_SORTING = "userColumnForSorting";
	protected static final String IS_USER_SORTING_ASCENDING = "isUserSortingAscending";
	protected static final String START_DATE = "startDate";
	protected static final String END_DATE = "endDate";

	private ReportAudit reportAudit;

	/**
	 * Called only after a PDF or CSV body has been written, and only when audit recording is
	 * enabled.
	 */
	protected abstract void auditGenerated(ExportFormat exportFormat, HttpServletRequest request, Map<String, Object> model);

	protected final void recordGenerated(ReportType reportType, ExportFormat exportFormat, ReportParameters reportParameters) {
		reportAudit.generated(reportType, exportFormat, reportParameters);
	}

	protected abstract void createPdfContent(HttpServletRequest req, Locale locale, OutputStream output);

	protected abstract void createCSVContent(HttpServletRequest req, Locale locale, OutputStream output);

	/**
	 * Sorted variant, used when the model carries a sort column or direction; it writes nothing
	 * unless overridden.
	 */
	protected void createCSVContent(HttpServletRequest req, Locale locale, OutputStream output,
									IReportColumnMetadata columnForSorting, boolean isAscending,
									long startDate, long endDate) {
		//no implementation by default
	}

	/**
	 * The content type and attachment header must be set before the body is written, since the
	 * response may be committed once the stream is flushed.
	 */
	protected void prepareDownload(HttpServletResponse res, Locale locale, ExportFormat exportFormat) {
		res.setContentType(exportFormat.getContentType());
		final String currentDate = ReportUtil.getCurrentDate();
		res.setHeader("Content-Disposition", "attachment; filename=\"" + replaceUnderscore(getFilenamePrefix(locale) + currentDate + exportFormat.getFileSuffix()) + "\"");

		logDownload(exportFormat);
	}

	//replaces whitespace in report file names with underscores
	private String replaceUnderscore(String fileName) {
		// Each run of whitespace becomes one underscore, so "Monthly  Report" turns into
		// "Monthly_Report".
		return fileName.replaceAll("\\s+", "_");
	}

	protected abstract String getFilenamePrefix(final Locale locale);

	protected ModelAndView handleDownload(HttpServletRequest request, HttpServletResponse response, String downloadParam, Locale locale,
										  Map<String, Object> model) throws IOException {

		// No download parameter means the page is shown with the given model.
		if (downloadParam == null) {
			return new DRAVANIXModelAndView(this, "items", model);
		}

		// An unknown download value maps to null, so neither branch runs and null is returned with
		// an empty body.
		final ExportFormat exportFormat = ExportFormat.fromDownloadParam(downloadParam).orElse(null);

		if (exportFormat == ExportFormat.PDF) {
			prepareDownload(response, locale, exportFormat);
			createPdfContent(request, locale, response.getOutputStream());
			if (reportAudit.isRecordingEnabled()) {
				auditGenerated(exportFormat, request, model);
			}
		} else if (exportFormat == ExportFormat.CSV) {
			prepareDownload(response, locale, exportFormat);
			final IReportColumnMetadata userColumnForSorting = (IReportColumnMetadata) model.get(USER_COLUMN_FOR_SORTING);
			final Boolean userSortingAscending = (Boolean) model.get(IS_USER_SORTING_ASCENDING);

			// The sorted writer is used when either key is present. It then needs both dates and
			// the direction in the model, because the casts and the call unbox them and throw a
			// NullPointerException if any is missing.
			if (userColumnForSorting == null && userSortingAscending == null) {
				createCSVContent(request, locale, response.getOutputStream());
			} else {
				final long startDate = (long) model.get(START_DATE);
				final long endDate = (long) model.get(END_DATE);
				createCSVContent(request, locale, response.getOutputStream(), userColumnForSorting, userSortingAscending, startDate, endDate);
			}
			if (reportAudit.isRecordingEnabled()) {
				auditGenerated(exportFormat, request, model);
			}
		}
		// A null ModelAndView tells Spring MVC that the response was written directly, so no view
		// is rendered.
		return null;
	}

	private void logDownload(ExportFormat exportFormat) {
		log.debug("Providing {} report as {}", this.getClass().getSimpleName(), exportFormat);
	}

	protected long getDate(HttpServletRequest request, String param) {
		// Long.parseLong throws NumberFormatException when the parameter is missing or
		// non-numeric.
		return convertDate(Long.parseLong(request.getParameter(param)));
	}

	protected long convertDate(long date) {
		// Converts seconds to milliseconds, so 90 becomes 90000; multiplyExact throws
		// ArithmeticException instead of wrapping on overflow.
		return Math.multiplyExact(date, 1000L);
	}

	@Autowired
	public void setReportAudit(ReportAudit reportAudit) {
		this.reportAudit = reportAudit;
	}

}
