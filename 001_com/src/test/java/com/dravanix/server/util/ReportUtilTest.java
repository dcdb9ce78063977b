/*
 * Checks two ReportUtil helpers with fixed inputs. The first splits a time range into month
 * periods, and each period ends one millisecond before the next month's first midnight. The second
 * exports a one-page JasperPrint, whose text cells sit side by side, as CSV. Inputs and expected
 * bounds come from the same local-midnight helper, so they agree with each other.
 */
package com.dravanix.server.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.server.manager.report.generic.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;

import org.junit.jupiter.api.Test;

/**
 * The month periods and the CSV export the reports are built from.
 */
class ReportUtilTest {

    /**
     * Local midnight of the date in the JVM's default zone, in epoch milliseconds.
     */
    private static long at(int year, int month, int day) {
        return LocalDateTime.of(year, month, day, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void aRangeIsCutIntoWholeCalendarMonths() {
        List<TimePeriod> months = ReportUtil.createStartAndEndTimestampsOfMonth(at(2024, 1, 1), at(2024, 4, 1));

        // January to April gives three periods. Each starts at a month's first midnight and ends
        // at the next first midnight minus 1 ms, so 1 April itself starts no period.
        assertThat(months).containsExactly(
                new TimePeriod(at(2024, 1, 1), at(2024, 2, 1) - 1),
                new TimePeriod(at(2024, 2, 1), at(2024, 3, 1) - 1),
                new TimePeriod(at(2024, 3, 1), at(2024, 4, 1) - 1));
        // An equal start and end give an empty list, not a zero-length month.
        assertThat(ReportUtil.createStartAndEndTimestampsOfMonth(at(2024, 3, 1), at(2024, 3, 1))).isEmpty();
    }

    @Test
    void theCsvExportDisarmsFormulas() throws Exception {
        JasperPrint print = new JasperPrint();
        print.setPageWidth(300);
        print.setPageHeight(100);
        JRBasePrintPage page = new JRBasePrintPage();
        // Three cells: one starts with a formula sign, one is a lone minus, and one has an equals
        // sign that is not at the start.
        String[] cells = {"=HYPERLINK(\"http://x\")", "-", "a=b"};
        for (int i = 0; i < cells.length; i++) {
            JRBasePrintText text = new JRBasePrintText(print.getDefaultStyleProvider());
            // Each cell gets its own 100-pixel x position, so the three land in separate columns
            // of one CSV row.
            text.setX(i * 100);
            text.setWidth(100);
            text.setHeight(20);
            text.setText(cells[i]);
            page.addElement(text);
        }
        print.addPage(page);

        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        ReportUtil.createCSVFromJasperPrint(print, csv);

        // Only the leading '=' gets an apostrophe. That cell is quoted because it holds quotes,
        // and those quotes are doubled. "-" and "a=b" stay as written.
        assertThat(csv.toString(StandardCharsets.UTF_8).trim()).isEqualTo("\"'=HYPERLINK(\"\"http://x\"\")\",-,a=b");
    }
}
