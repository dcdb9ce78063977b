/*
 * Static helpers for report generation: shared parameter key names, date formatting, display
 * helpers for lists and placeholders, turning a range of time into calendar months, and export of
 * a filled JasperReports print to PDF, CSV or HTML. Large reports can be filled with a swap-file
 * virtualizer from createVirtualizer, which keeps a bounded number of pages in memory. The static
 * initializer changes the shared JasperReports default context once, when the class loads, so it
 * affects every virtualizer created afterwards. Localized text comes from a MessageSource and
 * Locale supplied by the caller.
 */
package com.dravanix.server.util;

import com.dravanix.model.IDeliveryReport;
import com.dravanix.model.INode;
import com.dravanix.server.manager.report.generic.ExportFormat;
import com.dravanix.server.manager.report.generic.TimePeriod;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.util.Assert;
import com.dravanix.util.DateTimeUtil;
import com.dravanix.util.SecurityUtil;

import jakarta.validation.constraints.NotNull;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.export.SimpleCsvExporterConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.pdf.JRPdfExporter;
import net.sf.jasperreports.pdf.SimplePdfExporterConfiguration;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.context.MessageSource;

/**
 * Utility class for report generation functions
 * 
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ReportUtil {

	/**
	 * Shared key names; the two download keys come from ExportFormat, so they follow that enum
	 * instead of being literals here.
	 */
	public static final String STARTDATE = "STARTDATE";
	public static final String ENDDATE = "ENDDATE";
	public static final String SORTINGORDER = "SORTING-ORDER";
	public static final String COLUMNTOBESORTED = "COLUMN-TO-BE-SORTED";
	public static final String FILTER1 = "FILTER-1";
	public static final String CHECKBOX1 = "CHECKBOX-1";
	public static final String PAGENUMBER = "PAGENUMBER";
	public static final String GENERATE = "GENERATE";
	public static final String CSVDOWNLOAD = ExportFormat.CSV.getDownloadParam();
	public static final String PDFDOWNLOAD = ExportFormat.PDF.getDownloadParam();
	public static final String FILTERATTRIBUTE = "FILTER-ATTRIBUTE";
	public static final String NOT_AVAILABLE_PLACEHOLDER = "n.a.";
	public static final String SORTINGDIRECTIONKEY = "SORTING-DIRECTION-KEY";
	public static final String COLUMNFORSORTINGFIELD = "COLUMN-FOR-SORTING-FIELD";
	/**
	 * Both patterns are public so other code can format or parse dates in the same layout as these
	 * reports.
	 */
	public static final String UNIFORM_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
	public static final String UNIFORM_YEAR_MONTH_PATTERN = "yyyy-MM";
	/**
	 * FastDateFormat can be shared across threads, and this instance uses the JVM's default time
	 * zone and locale.
	 */
	private static final FastDateFormat UNIFORM_DATE_TIME_FORMAT = FastDateFormat.getInstance(UNIFORM_DATE_TIME_PATTERN);
	/**
	 * Page width in report units; a width at or below it counts as portrait in the HTML export.
	 */
	private static final int HTML_PORTRAIT_MAX_PAGE_WIDTH = 600;
	/**
	 * Upper limit on the number of node names joined by getFileNamesOfNodes before the list is cut
	 * short.
	 */
	private static final int MAX_JOINED_FILE_NAMES = 80;
	/*
	 * The max number of report pages to keep in main memory before swapping the report pages to disk.
	 * The swapped pages are located in the tmpdir.
	 */
	private static final int VIRTUALIZER_MAX_PAGES_IN_MEMORY = 50;

	static {
		// altering the default context so that virtualizer swap files are not registered for deletion on VM exit
		DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.virtualizer.files.delete.on.exit", "false");
	}

	/**
	 * Each call makes a new virtualizer with its own swap file in the JVM temp directory, keeping
	 * up to 50 pages in memory before it writes pages to disk.
	 */
	public static JRVirtualizer createVirtualizer() {
		final JRSwapFile jrSwapFile = new JRSwapFile(System.getProperty("java.io.tmpdir"), 4096, 100);
		return new JRSwapFileVirtualizer(VIRTUALIZER_MAX_PAGES_IN_MEMORY, jrSwapFile);
	}

	/**
	 * Takes epoch milliseconds; for example, 0 prints as "1970-01-01 00:00" when the default zone
	 * is UTC.
	 */
	public static String convertToDateTimeString(final long date) {
		return UNIFORM_DATE_TIME_FORMAT.format(date);
	}

	public static String convertToHtmlSyntaxOfCheckbox(final Boolean syntax) {
		// Both null and false give "unchecked".
		return BooleanUtils.isTrue(syntax) ? "checked" : "unchecked";
	}

	public static String getFileNamesOfNodes(final Collection<? extends INode> nodes) {
		// Names are taken in the collection's iteration order and are not escaped, so a name that
		// contains a comma cannot be told apart in the output.
		String filenames = nodes.stream().limit(MAX_JOINED_FILE_NAMES).map(INode::getName).collect(Collectors.joining(","));

		// For example, 81 nodes give 80 names followed by "..."; exactly 80 nodes give no suffix,
		// and an empty collection gives "".
		if (nodes.size() > MAX_JOINED_FILE_NAMES) {
			filenames += "...";
		}

		return filenames;
	}

	/**
	 * Converts the security level to the reports scope.
	 * 
	 * 
	 * @param securityLevel the security level to convert, see {@link SecurityUtil}.
	 * @return the scope of the report
	 */
	public static int convertSecurityLevelToReportScope(final int securityLevel) {
		// The level is checked before conversion, so an invalid value throws instead of being
		// passed to toDisplayLevel.
		if (SecurityUtil.isInvalidSecurityLevel(securityLevel)) {
			throw new IllegalArgumentException("Security level must be valid!");
		}
		return SecurityUtil.toDisplayLevel(securityLevel);
	}

	/**
	 * Checks whether the string representing the sorting direction is descending or ascending orders
	 * 
	 * @param sortDirectionString
	 * @param msgSource
	 * @param locale
	 * @return true, if the sorting order is ascending, otherwise false
	 */
	public static boolean isSortingAscending(final String sortDirectionString, final MessageSource msgSource, final Locale locale) {
		// Only an exact match with the trimmed, localized descending label means descending; any
		// other text counts as ascending. A null direction throws NullPointerException.
		return !sortDirectionString.equals(msgSource.getMessage("report.fileDescending.jsp", null, locale).trim());
	}

	/**
	 * Returns the field belonging to the given column heading.
	 * 
	 * @param columnToBeSorted
	 * @param messageSource
	 * @param locale
	 * @return the column field to sort by in the dynamic query, or an empty string if no column matches
	 */
	public static String getColumnFieldFromColumnHeading(final String columnToBeSorted, final MessageSource messageSource, final Locale locale,
			final List<DynamicReportColumnDefinitionMetaData> metaData) {
		Assert.notNull(messageSource, "Message source must be defined");

		for (final DynamicReportColumnDefinitionMetaData dynamicReportColumnDefinitionMetaData : metaData) {
			// The heading may match either the column's message text unchanged or its button label
			// trimmed. The first matching column in list order wins, so list order decides when
			// labels are the same.
			if (messageSource.getMessage(dynamicReportColumnDefinitionMetaData.getMessageCode(), null, locale).equals(columnToBeSorted)
					|| messageSource.getMessage(dynamicReportColumnDefinitionMetaData.getMessageCodeButtonJSP(), null, locale).trim().equals(columnToBeSorted)) {
				return dynamicReportColumnDefinitionMetaData.getField();
			}
		}
		// An empty string, not null, means no column matched, so callers must check for it before
		// building the sort.
		return "";
	}

	/**
	 * Get the delivery report of given scope or null
	 * 
	 * @param deliveryReports
	 * @param scope
	 * @return the deliveryReport of given scope.
	 */
	public static IDeliveryReport getDeliveryReportByScope(final List<IDeliveryReport> deliveryReports, final int scope) {
		// If several reports share the scope, the first in list order is returned; null when none
		// matches.
		return deliveryReports.stream().filter(deliveryReport -> deliveryReport.getScope() == scope).findFirst().orElse(null);
	}

	/**
	 * Creates a list containing start and end timestamps wrapped by {@link TimePeriod} entities for each calendar month.
	 * 
	 * @param startTimestamp of first month
	 * @param endTimestamp of last month
	 * @return list of {@link TimePeriod} entities containing the start and end timestamp of each calendar month
	 */
	public static List<TimePeriod> createStartAndEndTimestampsOfMonth(final long startTimestamp, final long endTimestamp) {
		final List<TimePeriod> monthsTimestamps = new ArrayList<>();
		// The months are worked out in the JVM's default time zone, so the same timestamps can
		// give other months on a server set to a different zone.
		ZonedDateTime date = Instant.ofEpochMilli(startTimestamp).atZone(ZoneId.systemDefault());

		// An end at or before the start gives an empty list. Starting at 1 January 00:00 and
		// ending at 1 April 00:00 gives January, February and March.
		while (date.toInstant().toEpochMilli() < endTimestamp) {
			// Each period covers the whole calendar month, whatever the day of the start
			// timestamp.
			final long startTimestampMonth = DateTimeUtil.calculateFirstSecondOfMonth(date.getMonthValue(), date.getYear());
			final long endTimestampMonth = DateTimeUtil.calculateLastSecondOfMonth(date.getMonthValue(), date.getYear());
			monthsTimestamps.add(new TimePeriod(startTimestampMonth, endTimestampMonth));
			// plusMonths clamps the day to the month's length, so a start on 31 January moves to
			// 28 or 29 February and then to the 28th or 29th after that.
			date = date.plusMonths(1);
		}
		return monthsTimestamps;
	}

	/**
	 * Creates a PDF file from a JasperPrint object.
	 *
	 * @param jasperPrint JasperPrint object to convert
	 * @throws JRException JR exception
	 */
	public static void createPDFFromJasperPrint(final JasperPrint jasperPrint, final OutputStream os) throws JRException {
		final JRPdfExporter exporter = new JRPdfExporter();
		final SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
		// Fixed author, creator and producer metadata are written into every exported PDF.
		configuration.setMetadataAuthor("ReportCo");
		configuration.setMetadataCreator("ReportCo");
		configuration.setMetadataProducer("ReportCo");
		// The export writes to the caller's stream and does not close it, so the caller owns the
		// stream and any flushing.
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(os));
		exporter.setConfiguration(configuration);
		exporter.exportReport();
	}

	/**
	 * Creates a CSV file from a JasperPrint object.
	 *
	 * @param jasperPrint JasperPrint object to convert
	 * @throws JRException JR exception
	 */
	public static void createCSVFromJasperPrint(final JasperPrint jasperPrint, final OutputStream os) throws JRException {
		final FormulaSafeCsvExporter exporter = new FormulaSafeCsvExporter();
		final SimpleCsvExporterConfiguration configuration = new SimpleCsvExporterConfiguration();
		// Asks the exporter to escape cell values that a spreadsheet would treat as formulas.
		configuration.setEscapeFormula(true);
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// The output is encoded as UTF-8 whatever the platform's default charset is.
		exporter.setExporterOutput(new SimpleWriterExporterOutput(os, StandardCharsets.UTF_8.name()));
		exporter.setConfiguration(configuration);
		exporter.exportReport();
	}

	/**
	 * Creates a HTML file from a JasperPrint object.
	 *
	 * @param jasperPrint JasperPrint object to convert
	 * @throws JRException JR exception
	 */
	public static void createHTMLFromJasperPrint(final JasperPrint jasperPrint, final Writer writer) throws JRException {
		final HtmlExporter exporter = new HtmlExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setExporterOutput(new SimpleHtmlExporterOutput(writer));

		// For example, a page 595 wide counts as portrait, and one 842 wide counts as landscape.
		final boolean portrait = (jasperPrint.getPageWidth() <= HTML_PORTRAIT_MAX_PAGE_WIDTH);

		final SimpleHtmlExporterConfiguration configuration = new SimpleHtmlExporterConfiguration();
		// Portrait pages are stretched to the full width, and wider pages are fixed at 1600px
		// inside a report-table div. The !important rule overrides the width the exporter sets on
		// elements with class jrPage.
		configuration.setHtmlHeader((portrait ? "<div>\n" : "<div class=\"report-table\">\n") + "<style>.jrPage { width: " + (portrait ? "100%" : "1600px") + " !important; }</style>\n");
		// Closes the div that the header opens, in both layouts.
		configuration.setHtmlFooter("</div>\n");
		// An empty string means pages follow each other with no separator markup between them.
		configuration.setBetweenPagesHtml("");
		exporter.setConfiguration(configuration);
		exporter.exportReport();
	}

	/**
	 * Gets the current date as string.
	 * 
	 * @return the current date
	 */
	public static String getCurrentDate() {
		final long timestamp = System.currentTimeMillis();
		// The spaces before and after let callers place the date directly between other text.
		return " " + UNIFORM_DATE_TIME_FORMAT.format(timestamp) + " ";
	}

	/**
	 * This method returns the given value, or the String "n.a." if the value is null, blank or NA
	 * 
	 * @param value "to be validated"
	 * @return String value "parameter_value"
	 */
	public static String returnValueOrNA(final String value) {
		// The check for "NA" is case-sensitive, so "na" comes back unchanged, while "   " becomes
		// "n.a.".
		if ((value == null) || value.isBlank() || "NA".equals(value)) {
			return NOT_AVAILABLE_PLACEHOLDER;
		}
		return value;
	}

	/**
	 * This method takes a set of strings and concatenates it, sorted, to a string in which the elements are separated by a comma. If the
	 * set is bigger than maxElement, the output string will be limited to maxElement elements and a localized "see more" hint is added.
	 * An empty set results in "-".
	 * 
	 * @param elements that will be concatenated to a string
	 * @param maxElement from which the function will start to limit the output
	 * @param messageSource needed to get the text for other languages than english
	 * @param locale depends on user settings
	 * @return string containing all the elements delimited by a comma
	 */
	public static String formatSetWithLimitedSizeAndShowMore(@NotNull final Set<String> elements, final int maxElement, final MessageSource messageSource,
															 final Locale locale) {
		// Only a set larger than the limit is cut short. For example, with maxElement 2,
		// {"c","a","b"} becomes "a, b", a newline and the localized hint, while a set of exactly 2
		// is joined in full.
		return elements.size() > maxElement ? getLimitedElements(elements, maxElement, messageSource, locale) : getJoinedElements(elements);
	}

	/**
	 * This method concatenates a given set of strings and applies an indication when a set of elements exceeds a specific length. In this case the
	 * method concatenates a given set of strings up to a certain maximum limit and add a $see_more string
	 * 
	 * @param elements String collection
	 * @param maxEl maximum number of elements to be concatenated
	 * @param messageSource needed to get the text for other languages than english
	 * @param locale depends on user settings
	 * @return String
	 */
	private static String getLimitedElements(final Set<String> elements, final int maxEl, final MessageSource messageSource, final Locale locale) {
		// The hint goes on its own line after the shortened, sorted list and is wrapped as
		// "(text...)".
		return elements.stream().sorted().limit(maxEl).collect(Collectors.joining(", ")) + "\n"
				+ "(" + messageSource.getMessage("reports.global.see_more_export", null, locale) + "...)";
	}

	/**
	 * This method concatenates a given set of strings
	 * 
	 * @param elements String collection
	 * @return String
	 */
	private static String getJoinedElements(final Set<String> elements) {
		// Sorting gives output in a fixed order whatever the set's iteration order, and "-" marks
		// an empty set.
		return elements.isEmpty() ? "-" : elements.stream().sorted().collect(Collectors.joining(", "));
	}
}
