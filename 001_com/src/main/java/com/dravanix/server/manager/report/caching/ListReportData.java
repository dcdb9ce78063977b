/*
 * A built report whose rows were all read when it was built.
 */
package com.dravanix.server.manager.report.caching;

import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;

import java.util.List;

import lombok.Getter;

@Getter
public class ListReportData<T> extends CachedReportObject {

    private final List<T> rows;

    public ListReportData(ReportRequestTransferObject reportRequestTransferObject, List<T> rows) {
        super(reportRequestTransferObject);
        this.rows = rows;
    }

    @Override
    public boolean isDataAvailable() {
        return !rows.isEmpty();
    }
}
