/*
 * Layout parts of the file activity report.
 */
package com.dravanix.server.manager.report.files;

import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class ActivityReportTemplate extends AbstractJasperReportTemplate {

    public ActivityReportTemplate(@Qualifier("messageSource") MessageSource messageSource) {
        // This message key for the file activity title is resolved by the base class for the
        // requested locale each time band values are set, then passed to the fill as a parameter.
        super(messageSource, "reports.global.file.activity");
    }
}
