/*
 * Builds a user's usage report: the deliveries the user took part in during the period, with their
 * sizes and download counts.
 */
package com.dravanix.server.manager.report.usage;

import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.server.info.DeliveryInfoReportEntity;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.caching.ListReportData;
import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;
import com.dravanix.server.manager.report.generic.AbstractReportManager;
import com.dravanix.server.manager.report.generic.ListReportDataSource;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.webui.reportmetadata.DeliveryReportMetaDataUtilImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import net.sf.jasperreports.engine.JRDataSource;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Reads the whole usage report into memory in one build. There is no paging here, so the header
 * count is the full number of deliveries.
 */
@Component
@RequiredArgsConstructor
public class UsageReportManager extends AbstractReportManager {

    /**
     * Deliveries are fetched from the repository 500 at a time.
     */
    private static final int DB_PAGE_SIZE = 500;

    private final UsageReportTemplate reportTemplate;

    @Override
    public CachedReportObject createReport(ReportRequestTransferObject request) {
        // Without a user there is no address or UUID to query by, so the report comes out with no
        // rows.
        var user = request.getUser();
        List<DeliveryInfoReportEntity> rows = new ArrayList<>();
        if (user != null) {
            // The limit is Integer.MAX_VALUE, so every matching delivery in the period is gathered
            // across as many pages as needed. The query takes the user's address and UUID and the
            // DOWNLOADED event type, with the two empty sets passed as they stand.
            ListReportData.readPages(rows, Integer.MAX_VALUE, Pageable.ofSize(DB_PAGE_SIZE), p -> deliveryRepository.findReportEntitiesEventBasedByAddress(
                    request.getStartDate(), request.getEndDate(), user.getAddress(), Set.of(), Set.of(), user.getUuid(), DeliveryEventType.DOWNLOADED, p));
        }
        // The cached object keeps the request with the rows, because setDataInReportTemplate later
        // reads the period and locale back from it.
        return new ListReportData<>(request, rows);
    }

    @Override
    protected JRDataSource createDataSource(ICachedReportObject object) {
        // The cast relies on createReport having produced a ListReportData.
        return new ListReportDataSource(((ListReportData<?>) object).getRows());
    }

    @Override
    protected void setDataInReportTemplate(ICachedReportObject object) {
        var report = (ListReportData<?>) object;
        var request = report.getReportRequestTransferObject();
        // The header gets the requested period, the locale and the number of rows read, which here
        // is every matching delivery.
        reportTemplate.setDataInReportTemplate(request.getStartDate(), request.getEndDate(), request.getLocale(), report.getRows().size());
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> getMetaData() {
        return DeliveryReportMetaDataUtilImpl.createColumnMetadata();
    }

    @Override
    protected AbstractJasperReportTemplate getReportTemplate() {
        return reportTemplate;
    }
}
