/*
 * A JasperReports CSV exporter that keeps spreadsheets from running cell values as formulas. With
 * escapeFormula set, JasperReports only puts a space before a value whose very first character is
 * =, +, - or @; this exporter instead puts an apostrophe before a value whose first non-whitespace
 * character is one of these, so leading spaces, tabs or line breaks cannot hide a formula, and a
 * spreadsheet that trims leading spaces still reads the value as text. A lone sign or a plain
 * number, which cannot run anything, is exported unchanged.
 */
package com.dravanix.server.util;

import java.util.regex.Pattern;

import net.sf.jasperreports.engine.export.JRAbstractCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;

import org.apache.commons.lang3.StringUtils;

public class FormulaSafeCsvExporter extends JRCsvExporter {

    /**
     * Spreadsheets take a cell starting with an apostrophe as text and do not evaluate it.
     */
    private static final String TEXT_PREFIX = "'";

    /**
     * A lone sign or a plain signed number, such as the "-" reports print for an empty list or
     * "-12.5": nothing a spreadsheet could run, so such values are left as they are.
     */
    private static final Pattern SIGN_OR_NUMBER = Pattern.compile("[+-]?\\d*(?:[.,]\\d+)?");

    /**
     * Called once per cell. Without escapeFormula in the configuration the value is handled
     * exactly as by JRCsvExporter. With it, this check replaces JasperReports' own: the flag is
     * cleared while the superclass quotes the value, so no space is put before a value this check
     * let through, and it is set again afterwards. The apostrophe goes in before the quoting, so it
     * ends up inside the field enclosure.
     */
    @Override
    protected String prepareText(String text) {
        if (!escapeFormula) {
            return super.prepareText(text);
        }
        escapeFormula = false;
        try {
            return super.prepareText(startsLikeFormula(text) ? TEXT_PREFIX + text : text);
        } finally {
            escapeFormula = true;
        }
    }

    private static boolean startsLikeFormula(String text) {
        final String stripped = StringUtils.stripStart(text, null);
        return StringUtils.isNotEmpty(stripped)
                && JRAbstractCsvExporter.ESCAPE_FORMULA_CHARACTERS.indexOf(stripped.charAt(0)) >= 0
                && !SIGN_OR_NUMBER.matcher(stripped).matches();
    }
}
