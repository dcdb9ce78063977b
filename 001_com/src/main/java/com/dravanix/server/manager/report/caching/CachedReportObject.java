/*
 * A built report holding the request it was built from. Unless a report says otherwise it holds
 * data, cannot be sorted, shows the request's page (1-based) and renders up to the request's
 * maxEntries rows.
 */
package com.dravanix.server.manager.report.caching;

import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.service.ICachedReportObject;

import lombok.Getter;

public abstract class CachedReportObject implements ICachedReportObject {

    @Getter
    private final ReportRequestTransferObject reportRequestTransferObject;

    protected CachedReportObject(ReportRequestTransferObject reportRequestTransferObject) {
        this.reportRequestTransferObject = reportRequestTransferObject;
    }

    @Override
    public void sort() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDataAvailable() {
        return true;
    }

    @Override
    public int getCurrentPage() {
        var pageable = reportRequestTransferObject.getPageable();
        return pageable != null && pageable.isPaged() ? pageable.getPageNumber() + 1 : 1;
    }

    @Override
    public int getMaxEntries() {
        int max = reportRequestTransferObject.getMaxEntries();
        return max > 0 ? max : Integer.MAX_VALUE;
    }
}
