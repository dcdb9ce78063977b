/*
 * A report data source over rows already in memory.
 */
package com.dravanix.server.manager.report.generic;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Feeds JasperReports one row at a time from a list that is already in memory. Each call to next()
 * moves to the following row, and getFieldValue reads from that row.
 */
public class ListReportDataSource implements JRDataSource {

    private final Iterator<?> rows;
    private Object current;

    public ListReportDataSource(List<?> rows) {
        // The iterator is taken once, so this data source can be read through only a single time.
        // A null list fails here with a NullPointerException.
        this.rows = rows.iterator();
    }

    @Override
    public boolean next() {
        if (!rows.hasNext()) {
            return false;
        }
        current = rows.next();
        return true;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        // ReportRows reads the field from the current row as a map key, an accessor or a getter,
        // then converts it to the field's Date or String class.
        return ReportRows.value(current, field);
    }
}
