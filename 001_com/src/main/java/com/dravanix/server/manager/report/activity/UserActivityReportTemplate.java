/*
 * Layout parts of the user activity report.
 */
package com.dravanix.server.manager.report.activity;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class UserActivityReportTemplate extends AbstractJasperReportTemplate {

    public UserActivityReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // The base class looks this key up in the message source for the fill's locale whenever
        // band values are set, and that lookup has no default, so a missing key fails there.
        super(messageSource, "report.user.activity.heading");
    }
}
