/*
 * Columns of the file activity report (the audit trail), in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public enum ActivityReportMetadataUtilImpl implements IReportColumnMetadata {
    COLUMN1_ACTOR("actor", String.class, 0, HorizontalTextAlignEnum.LEFT),
    COLUMN2_HAPPENDAT("happenedAt", Date.class, 90, HorizontalTextAlignEnum.LEFT),
    COLUMN3_EVENT("event", String.class, 0, HorizontalTextAlignEnum.LEFT),
    COLUMN4_DETAILS("details", String.class, 0, HorizontalTextAlignEnum.LEFT);

    private final String field;
    private final Class<?> dataType;
    private final int width;
    private final HorizontalTextAlignEnum alignment;

    ActivityReportMetadataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
        this.field = field;
        this.dataType = dataType;
        this.width = width;
        this.alignment = alignment;
    }

    @Override
    public String getKeyName() {
        return field;
    }

    /** Title and sort button label share the message key report.column.&lt;field&gt;. */
    @Override
    public DynamicReportColumnDefinitionMetaData getDefinition() {
        return new DynamicReportColumnDefinitionMetaData("report.column." + field, "report.column." + field, field, dataType, width, alignment);
    }

    public static List<DynamicReportColumnDefinitionMetaData> createColumnMetadata() {
        return Arrays.stream(values()).map(ActivityReportMetadataUtilImpl::getDefinition).toList();
    }
}
