/*
 * Layout parts of the SecuRooms report.
 */
package com.dravanix.server.manager.report.securooms;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Spring component for the SecuRooms report layout, built on the shared Jasper template base.
 */
@Component
public class SecuroomReportTemplate extends AbstractJasperReportTemplate {

    public SecuroomReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // Hands the base template the application's message source, chosen by the bean name
        // messageSource, and this report's key prefix.
        super(messageSource, "reports.global.securooms");
    }
}
