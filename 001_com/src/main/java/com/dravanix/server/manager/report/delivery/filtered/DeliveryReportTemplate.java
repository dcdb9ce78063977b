/*
 * Layout parts of the delivery report.
 */
package com.dravanix.server.manager.report.delivery.filtered;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class DeliveryReportTemplate extends AbstractJasperReportTemplate {

    public DeliveryReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // This key is resolved as the title text for the fill's locale each time band values are
        // set, and it heads every delivery report above its period and row facts.
        super(messageSource, "reports.global.delivery");
    }
}
