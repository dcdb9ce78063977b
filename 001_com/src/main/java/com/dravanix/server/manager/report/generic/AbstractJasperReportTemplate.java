/*
 * The fixed parts of a report layout: cell styles, a title band (report title and a line of
 * period/row/page facts) and a page footer with the page number. The title texts are band values
 * set before a fill and passed in as fill parameters; a report names its title by message key.
 */
package com.dravanix.server.manager.report.generic;

import com.dravanix.server.util.ReportUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

import org.springframework.context.MessageSource;

public abstract class AbstractJasperReportTemplate {

    /**
     * These heights are public, unlike the title heights, so code outside this class can size its
     * bands to match.
     */
    public static final int COLUMN_HEADER_HEIGHT = 20;
    public static final int DETAIL_ROW_HEIGHT = 16;
    public static final int GROUP_HEADER_HEIGHT = 20;
    private static final int TITLE_HEIGHT = 24;
    private static final int SUBTITLE_HEIGHT = 18;
    /**
     * These parameter names are shared by the title band's text fields and the band value map, so
     * a fill that passes getBandParameterValues() as its parameters sets both texts.
     */
    private static final String TITLE = "TEMPLATE_TITLE";
    private static final String SUBTITLE = "TEMPLATE_SUBTITLE";

    private final MessageSource messageSource;
    private final String titleCode;
    /**
     * The map is written only by put, which only the synchronized setters call, and is read only
     * as a copy, so every access holds this instance's lock.
     */
    private final Map<String, Object> bandParameterValues = new HashMap<>();
    /**
     * The styles are built once per template instance and reused by every design passed to
     * registerStyles.
     */
    @Getter
    private final JRDesignStyle columnTitleStyle = style("columnTitle", 9, true);
    @Getter
    private final JRDesignStyle columnStyle = style("column", 8, false);
    @Getter
    private final JRDesignStyle groupStyle = style("group", 10, true);
    private final JRDesignStyle titleStyle = style("title", 14, true);

    protected AbstractJasperReportTemplate(MessageSource messageSource, String titleCode) {
        this.messageSource = messageSource;
        this.titleCode = titleCode;
    }

    private static JRDesignStyle style(String name, int size, boolean bold) {
        JRDesignStyle style = new JRDesignStyle();
        style.setName(name);
        style.setFontName("DejaVu Sans");
        style.setFontSize((float) size);
        style.setBold(bold);
        return style;
    }

    public void registerStyles(JasperDesign design) throws JRException {
        for (JRDesignStyle style : new JRDesignStyle[] {columnTitleStyle, columnStyle, groupStyle, titleStyle}) {
            // Styles are matched by name, so registering twice on one design never reaches
            // addStyle, which rejects a duplicate style name.
            if (!design.getStylesMap().containsKey(style.getName())) {
                design.addStyle(style);
            }
        }
    }

    public synchronized Map<String, Object> getBandParameterValues() {
        // This returns a copy, so the caller may hand it to a fill or change it while later
        // setters rewrite the stored values.
        return new HashMap<>(bandParameterValues);
    }

    public synchronized void clearBandData() {
        bandParameterValues.clear();
    }

    /** Title plus the period (when both ends are set) and the item count (when not negative). */
    public synchronized void setDataInReportTemplate(Long startDate, Long endDate, Locale locale, int itemCount) {
        // Example: a valid period with itemCount 5 gives the period, three spaces, then the items
        // message. An itemCount of -1 gives the period alone, and with no period the items message
        // stands alone.
        StringBuilder facts = new StringBuilder(period(startDate, endDate));
        if (itemCount >= 0) {
            facts.append(facts.isEmpty() ? "" : "   ").append(messageSource.getMessage("report.template.items", new Object[] {itemCount}, locale));
        }
        put(locale, facts.toString());
    }

    /** Title plus the period, the row count and "page x of y". */
    public synchronized void setDataInReportTemplate(Long startDate, Long endDate, Locale locale, int rowCount, int currentPage,
            int totalPages) {
        String period = period(startDate, endDate);
        // The rows message takes three arguments in the order rowCount, currentPage, totalPages,
        // and a missing period leaves just that message.
        put(locale, (period.isEmpty() ? "" : period + "   ")
                + messageSource.getMessage("report.template.rows", new Object[] {rowCount, currentPage, totalPages}, locale));
    }

    private void put(Locale locale, String facts) {
        // The title is looked up without a default message, so a missing key fails here with
        // NoSuchMessageException and the subtitle is not stored.
        bandParameterValues.put(TITLE, messageSource.getMessage(titleCode, null, locale));
        bandParameterValues.put(SUBTITLE, facts);
    }

    private static String period(Long startDate, Long endDate) {
        // Both ends must be set and positive, and an end of Long.MAX_VALUE counts as open;
        // otherwise the period is left out, so a start of 0 gives an empty string.
        if (startDate == null || endDate == null || startDate <= 0 || endDate <= 0 || endDate == Long.MAX_VALUE) {
            return "";
        }
        return ReportUtil.convertToDateTimeString(startDate) + " - " + ReportUtil.convertToDateTimeString(endDate);
    }

    public JRDesignBand buildTitleBand(JasperDesign design, int width) throws JRException {
        JRDesignBand band = new JRDesignBand();
        // The band is 42 high: the 24-high title, with the 18-high subtitle line directly below it
        // at y 24.
        band.setHeight(TITLE_HEIGHT + SUBTITLE_HEIGHT);
        band.addElement(textField(design, TITLE, 0, width, TITLE_HEIGHT, titleStyle));
        band.addElement(textField(design, SUBTITLE, TITLE_HEIGHT, width, SUBTITLE_HEIGHT, columnStyle));
        return band;
    }

    private static JRDesignTextField textField(JasperDesign design, String parameter, int y, int width, int height,
            JRDesignStyle style) throws JRException {
        // Each parameter is declared once per design, so building the title band again on the same
        // design reuses the existing declaration. blankWhenNull below prints an unset value as
        // empty.
        if (!design.getParametersMap().containsKey(parameter)) {
            JRDesignParameter designParameter = new JRDesignParameter();
            designParameter.setName(parameter);
            designParameter.setValueClass(String.class);
            design.addParameter(designParameter);
        }
        JRDesignTextField field = new JRDesignTextField();
        field.setY(y);
        field.setWidth(width);
        field.setHeight(height);
        field.setBlankWhenNull(true);
        field.setStyle(style);
        field.setExpression(new JRDesignExpression(JasperExpressions.parameter(parameter)));
        return field;
    }

    public JRDesignBand buildPageFooterBand(JasperDesign design, int width) {
        JRDesignBand band = new JRDesignBand();
        band.setHeight(SUBTITLE_HEIGHT);
        JRDesignTextField field = new JRDesignTextField();
        field.setWidth(width);
        field.setHeight(SUBTITLE_HEIGHT);
        field.setStyle(columnStyle);
        field.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
        // This reads the built-in page number variable, so unlike the title band the footer needs
        // no declared parameter.
        field.setExpression(new JRDesignExpression("String.valueOf($V{PAGE_NUMBER})"));
        band.addElement(field);
        return band;
    }
}
