/*
 * Layout parts of the users report.
 */
package com.dravanix.server.manager.report.users;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Spring component for the users report layout, built on the shared Jasper template base.
 */
@Component
public class UsersReportTemplate extends AbstractJasperReportTemplate {

    public UsersReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // Hands the base template the message source named messageSource and this report's key
        // prefix.
        super(messageSource, "reports.global.users");
    }
}
