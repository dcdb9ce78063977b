/*
 * Columns of the users report, in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public enum UsersReportMetaDataUtilImpl implements IReportColumnMetadata {
    USERNAME("username", String.class, 0, HorizontalTextAlignEnum.LEFT),
    EMAIL("userEmail", String.class, 0, HorizontalTextAlignEnum.LEFT),
    CREATED("createdDate", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    LOGIN("currentLoginDate", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    ENABLED("enabled", String.class, 50, HorizontalTextAlignEnum.LEFT),
    LANGUAGE("language", String.class, 50, HorizontalTextAlignEnum.LEFT),
    SPACE_USED("spaceUsedByCompleteFiles", Long.class, 70, HorizontalTextAlignEnum.RIGHT),
    GROUPS("userGroups", String.class, 0, HorizontalTextAlignEnum.LEFT),
    COMPANY("company", String.class, 0, HorizontalTextAlignEnum.LEFT);

    private final String field;
    private final Class<?> dataType;
    private final int width;
    private final HorizontalTextAlignEnum alignment;

    UsersReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
        return Arrays.stream(values()).map(UsersReportMetaDataUtilImpl::getDefinition).toList();
    }
}
