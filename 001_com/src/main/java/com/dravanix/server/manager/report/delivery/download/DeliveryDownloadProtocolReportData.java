/*
 * The delivery download protocol report, built for the logged-in user; rows are read while the
 * report fills, up to maxEntries.
 */
package com.dravanix.server.manager.report.delivery.download;

import com.dravanix.secumails.domain.protocol.model.CreateDownloadProtocolReportData;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;

import lombok.Getter;
import lombok.Setter;

@Getter
public class DeliveryDownloadProtocolReportData extends CachedReportObject {

    /**
     * Both values are only held for the code that fills the report, and this class reads neither
     * itself.
     */
    private final CreateDownloadProtocolReportData createDownloadProtocolReportData;
    private final String loggedInUserUuid;
    /**
     * The class-level getter for this field overrides the base getMaxEntries, so this report
     * ignores the request's maxEntries. It stays unbounded at Integer.MAX_VALUE until a caller
     * copies a limit in through the setter.
     */
    @Setter
    private int maxEntries = Integer.MAX_VALUE;

    public DeliveryDownloadProtocolReportData(ReportRequestTransferObject reportRequestTransferObject,
            CreateDownloadProtocolReportData createDownloadProtocolReportData, String loggedInUserUuid) {
        super(reportRequestTransferObject);
        this.createDownloadProtocolReportData = createDownloadProtocolReportData;
        this.loggedInUserUuid = loggedInUserUuid;
    }
}
