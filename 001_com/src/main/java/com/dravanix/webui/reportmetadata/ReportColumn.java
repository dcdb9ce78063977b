/*
 * One column of a report layout: the data field it shows, its type, width (0: share the rest) and
 * alignment. Title and sort button label share the message key report.column.<field>.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

record ReportColumn(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {

    DynamicReportColumnDefinitionMetaData definition() {
        return new DynamicReportColumnDefinitionMetaData("report.column." + field, "report.column." + field, field, dataType, width, alignment);
    }
}
