/*
 * The delivery report: the rows of one page (or of a whole export), read when the report is built,
 * and the total row count the caller already worked out.
 */
package com.dravanix.server.manager.report.delivery.filtered;

import com.dravanix.server.info.DeliveryInfoReportEntity;
import com.dravanix.server.manager.report.caching.ListReportData;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeliveryReportData extends ListReportData<DeliveryInfoReportEntity> {

    private int precomputedRowCount = -1;

    public DeliveryReportData(ReportRequestTransferObject request, List<DeliveryInfoReportEntity> rows) {
        super(request, rows);
    }
}
