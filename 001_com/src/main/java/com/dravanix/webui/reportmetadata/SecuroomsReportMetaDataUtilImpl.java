/*
 * Columns of the SecuRooms report, in display order; every column can be sorted by.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Each constant holds one ReportColumn, made at class load. getKeyName returns its field, and
 * getDefinition builds a new definition from it on each call. createColumnMetadata passes both
 * constants, in declaration order, to ReportColumnMetadataUtils.getSortingColumnsList.
 */
public enum SecuroomsReportMetaDataUtilImpl implements IReportColumnMetadata {
    COLUMN_NAME("name", String.class, 0, HorizontalTextAlignEnum.LEFT),
    /**
     * COLUMN_NAME has width 0 and the title key report.column.name; COLUMN_ENCRYPTED is fixed at
     * 80.
     */
    COLUMN_ENCRYPTED("encrypted", String.class, 80, HorizontalTextAlignEnum.LEFT);

    private final ReportColumn column;

    SecuroomsReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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

    /**
     * A new unmodifiable list of both constants in declaration order, for callers that need the
     * enum values rather than their definitions.
     */
    public static List<SecuroomsReportMetaDataUtilImpl> getColumns() {
        return List.of(values());
    }
}
