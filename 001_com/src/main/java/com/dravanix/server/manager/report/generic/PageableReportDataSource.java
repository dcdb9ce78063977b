/*
 * A report data source that reads its rows slice by slice and stops after maxEntries rows.
 */
package com.dravanix.server.manager.report.generic;

import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

/**
 * Subclasses supply fetch. Rows are pulled lazily, one slice per fetch, so only the slice in hand
 * is held in memory.
 */
public abstract class PageableReportDataSource<T> implements JRDataSource {

    private final int maxEntries;
    private Pageable pageable;
    private Slice<T> slice;
    private Iterator<T> rows;
    private T current;
    /**
     * The number of rows handed out so far, compared against maxEntries.
     */
    private int read;

    protected PageableReportDataSource(Pageable pageable, int maxEntries) {
        this.pageable = pageable;
        this.maxEntries = maxEntries;
    }

    protected abstract Slice<T> fetch(Pageable pageable);

    @Override
    public boolean next() {
        // The limit is checked before any fetch, so a maxEntries of 0 or less reads no slice at
        // all. Example: with maxEntries 3 and slices of 2 rows, two slices are fetched and the
        // source ends after the third row.
        if (read >= maxEntries) {
            return false;
        }
        // Refills only when the current slice is used up. It stops when the last slice said there
        // is no next one, or when a fetched slice is empty.
        while (rows == null || !rows.hasNext()) {
            if (slice != null && !slice.hasNext()) {
                return false;
            }
            slice = fetch(pageable);
            // The pageable is advanced right away, so the next fetch asks for the following slice.
            pageable = slice.nextPageable();
            rows = slice.getContent().iterator();
            if (!slice.hasContent()) {
                return false;
            }
        }
        current = rows.next();
        read++;
        return true;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        return ReportRows.value(current, field);
    }
}
