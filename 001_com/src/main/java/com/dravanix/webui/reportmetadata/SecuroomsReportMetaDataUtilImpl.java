/*
 * Columns of the SecuRooms report, in display order; every column can be sorted by.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public enum SecuroomsReportMetaDataUtilImpl implements IReportColumnMetadata {
    COLUMN_NAME("name", String.class, 0, HorizontalTextAlignEnum.LEFT),
    COLUMN_ENCRYPTED("encrypted", String.class, 80, HorizontalTextAlignEnum.LEFT);

    private final String field;
    private final Class<?> dataType;
    private final int width;
    private final HorizontalTextAlignEnum alignment;

    SecuroomsReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
        return Arrays.stream(values()).map(SecuroomsReportMetaDataUtilImpl::getDefinition).toList();
    }

    public static List<SecuroomsReportMetaDataUtilImpl> getColumns() {
        return List.of(values());
    }
}
