/*
 * Layout parts of the delivery download protocol report.
 */
package com.dravanix.server.manager.report.delivery.download;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class DeliveryDownloadProtocolReportTemplate extends AbstractJasperReportTemplate {

    public DeliveryDownloadProtocolReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // The title band shows the text of this filename key, looked up for the fill's locale each
        // time band values are set, so the title follows that message and not a separate heading
        // key.
        super(messageSource, "report.delivery.protocol.download.filename");
    }
}
