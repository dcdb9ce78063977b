/*
 * A built report whose rows were all read when it was built.
 */
package com.dravanix.server.manager.report.caching;

import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;

import java.util.List;
import java.util.function.Function;

import lombok.Getter;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

@Getter
public class ListReportData<T> extends CachedReportObject {

    private final List<T> rows;

    public ListReportData(ReportRequestTransferObject reportRequestTransferObject, List<T> rows) {
        super(reportRequestTransferObject);
        this.rows = rows;
    }

    /**
     * Adds the rows of the query's pages, from the given page on, until the query has no more or
     * max rows are read.
     */
    public static <T> void readPages(List<T> rows, int max, Pageable first, Function<Pageable, Slice<T>> query) {
        Pageable next = first;
        while (rows.size() < max) {
            Slice<T> slice = query.apply(next);
            slice.getContent().stream().limit(max - rows.size()).forEach(rows::add);
            if (!slice.hasNext()) {
                return;
            }
            next = slice.nextPageable();
        }
    }

    @Override
    public boolean isDataAvailable() {
        return !rows.isEmpty();
    }
}
