/*
 * Columns of the users report, in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Each of the nine constants stores one ReportColumn, built at class load. getKeyName returns its
 * field, and getDefinition makes a new definition from it on every call. createColumnMetadata
 * gives all constants, in declaration order, to ReportColumnMetadataUtils.getSortingColumnsList.
 */
public enum UsersReportMetaDataUtilImpl implements IReportColumnMetadata {
    USERNAME("username", String.class, 0, HorizontalTextAlignEnum.LEFT),
    EMAIL("userEmail", String.class, 0, HorizontalTextAlignEnum.LEFT),
    CREATED("createdDate", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    LOGIN("currentLoginDate", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    ENABLED("enabled", String.class, 50, HorizontalTextAlignEnum.LEFT),
    LANGUAGE("language", String.class, 50, HorizontalTextAlignEnum.LEFT),
    /**
     * SPACE_USED is the only Long column and the only one aligned right, at 70 wide; its title key
     * is report.column.spaceUsedByCompleteFiles. USERNAME, EMAIL, GROUPS and COMPANY have width 0.
     */
    SPACE_USED("spaceUsedByCompleteFiles", Long.class, 70, HorizontalTextAlignEnum.RIGHT),
    GROUPS("userGroups", String.class, 0, HorizontalTextAlignEnum.LEFT),
    COMPANY("company", String.class, 0, HorizontalTextAlignEnum.LEFT);

    private final ReportColumn column;

    UsersReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
        this.column = new ReportColumn(field, dataType, width, alignment);
    }

    @Override
    public String getKeyName() {
        return column.field();
    }

    @Override
    public DynamicReportColumnDefinitionMetaData getDefinition() {
        return column.definition();
    }

    public static List<DynamicReportColumnDefinitionMetaData> createColumnMetadata() {
        return ReportColumnMetadataUtils.getSortingColumnsList(List.of(values()));
    }
}
