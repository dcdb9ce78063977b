/*
 * Layout parts of the monthly delivery report.
 */
package com.dravanix.server.manager.report.delivery.monthly;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class DeliveryMonthlyReportTemplate extends AbstractJasperReportTemplate {

    public DeliveryMonthlyReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // This is the title key of the monthly report. The base class looks it up with no default
        // whenever band values are set, so it must be resolvable there.
        super(messageSource, "reports.global.deliveryMonthly");
    }
}
