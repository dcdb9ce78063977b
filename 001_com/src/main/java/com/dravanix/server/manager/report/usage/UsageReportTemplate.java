/*
 * Layout parts of a user's usage report.
 */
package com.dravanix.server.manager.report.usage;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Spring component for the usage report layout, built on the shared Jasper template base.
 */
@Component
public class UsageReportTemplate extends AbstractJasperReportTemplate {

    public UsageReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // Hands the base template the message source named messageSource and this report's key
        // prefix.
        super(messageSource, "reports.your.usage");
    }
}
