/*
 * The monthly delivery report: one info per calendar month of the period, read when the report is
 * built; sorting orders the months by date in the requested direction.
 */
package com.dravanix.server.manager.report.delivery.monthly;

import com.dravanix.info.IDeliveryReportInfo;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.service.IQuickReportService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

public class DeliveryMonthlyReportData extends CachedReportObject {

    private final IDeliveryManager deliveryManager;
    @Getter
    private final List<IDeliveryReportInfo> deliveryReportInfos;

    public DeliveryMonthlyReportData(ReportRequestTransferObject request, IDeliveryManager deliveryManager,
            IQuickReportService quickReportService) {
        super(request);
        this.deliveryManager = deliveryManager;
        // The list is copied into an ArrayList so sort() can reorder it in place whatever kind of
        // list the service returns. The months are read once, here, and never reread.
        this.deliveryReportInfos = new ArrayList<>(quickReportService.getMonthlyDeliveryReports(request.getStartDate(), request.getEndDate()));
    }

    @Override
    public void sort() {
        // Months are compared by their formatted date text, not by a date value, so the order is
        // the text order of that format.
        Comparator<IDeliveryReportInfo> byDate = Comparator.comparing(IDeliveryReportInfo::getFormattedDate);
        // An ascending request keeps the text order, and any other request reverses it.
        deliveryReportInfos.sort(getReportRequestTransferObject().isAscending() ? byDate : byDate.reversed());
    }

    @Override
    public boolean isDataAvailable() {
        // An empty list from the service means the report has no data.
        return !deliveryReportInfos.isEmpty();
    }
}
