/*
 * Reads the download protocol rows page by page while the report fills.
 */
package com.dravanix.secumails.domain.protocol.model;

import com.dravanix.server.manager.report.generic.PageableReportDataSource;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

/**
 * The base class is given the starting page and the entry limit, and it calls fetch for each page
 * it needs.
 */
public class JRPageableDownloadProtocolDataSource extends PageableReportDataSource<CreateDownloadProtocolReportData.DownloadProtocolRow> {

    /**
     * This is the shared reader; each page is a separate read-only transaction of its own.
     */
    private final CreateDownloadProtocolReportData reportData;
    /**
     * The filter is fixed for the whole report, so every page is cut from the same ordered result.
     */
    private final List<String> userEmails;

    public JRPageableDownloadProtocolDataSource(CreateDownloadProtocolReportData reportData, Pageable pageable, int maxEntries,
            List<String> userEmails) {
        super(pageable, maxEntries);
        this.reportData = reportData;
        this.userEmails = userEmails;
    }

    @Override
    protected Slice<CreateDownloadProtocolReportData.DownloadProtocolRow> fetch(Pageable pageable) {
        // Null or empty e-mails give every user's downloads.
        return reportData.findDownloads(userEmails, pageable);
    }
}
