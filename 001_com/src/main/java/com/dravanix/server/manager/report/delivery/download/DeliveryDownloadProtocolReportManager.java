/*
 * Builds the delivery download protocol report for the logged-in user. createReport captures the
 * request together with the current user's UUID. createDataSource then reads download protocol
 * records in pages of 500, capped at maxEntries. setDataInReportTemplate hands the requested date
 * range and locale to the template. The template and the column metadata reach the
 * GlobalReportManager base through the overridden hooks.
 */
package com.dravanix.server.manager.report.delivery.download;

import com.dravanix.secumails.domain.protocol.model.JRPageableDownloadProtocolDataSource;
import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.GlobalReportManager;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.util.Assert;
import com.dravanix.webui.reportmetadata.DeliveryDownloadProtocolReportMetaDataUtilImpl;

import java.util.List;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import net.sf.jasperreports.engine.JRDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
@RequireGlobalReportAccess
@Log4j2
public class DeliveryDownloadProtocolReportManager extends GlobalReportManager {

    /**
     * Lombok generates getReportTemplate with this concrete type, which stands in as the base
     * class's template accessor.
     */
    @Getter
    protected DeliveryDownloadProtocolReportTemplate reportTemplate;

    private final List<DynamicReportColumnDefinitionMetaData> metaData = DeliveryDownloadProtocolReportMetaDataUtilImpl
            .createColumnMetadata();

    @Override
    public CachedReportObject createReport(ReportRequestTransferObject reportRequestTransferObject) {
        var loggedInUser = AuthenticationHelper.getLoggedInUser();
        // A report needs the logged-in user's UUID, so a missing user is rejected here before
        // getUuid is reached.
        Assert.notNull(loggedInUser, "Logged in user must not be null");
        return new DeliveryDownloadProtocolReportData(reportRequestTransferObject,
                createDownloadProtocolReportData, loggedInUser.getUuid());
    }

    @Override
    protected JRDataSource createDataSource(ICachedReportObject report) {
        return new JRPageableDownloadProtocolDataSource(createDownloadProtocolReportData,
                Pageable.ofSize(500), report.getMaxEntries(),
                ((CachedReportObject) report).getReportRequestTransferObject().getUserEmails());
    }

    @Override
    protected void setDataInReportTemplate(ICachedReportObject report) {
        ReportRequestTransferObject reportRequestTransferObject = ((CachedReportObject) report)
                .getReportRequestTransferObject();
        getReportTemplate().setDataInReportTemplate(reportRequestTransferObject.getStartDate(),
                reportRequestTransferObject.getEndDate(), reportRequestTransferObject.getLocale(), -1);
    }

    @Autowired
    public void setReportTemplate(DeliveryDownloadProtocolReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    @Override
    public List<DynamicReportColumnDefinitionMetaData> getMetaData() {
        return metaData;
    }

}
