/*
 * Columns of the file activity report (the audit trail), in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Each constant wraps one ReportColumn, built once when the enum loads, and serves it through
 * IReportColumnMetadata. getKeyName returns the record's field, and getDefinition builds a new
 * definition from the record on each call. createColumnMetadata hands all four constants, in
 * declaration order, to ReportColumnMetadataUtils.getSortingColumnsList and returns that list.
 */
public enum ActivityReportMetadataUtilImpl implements IReportColumnMetadata {
    COLUMN1_ACTOR("actor", String.class, 0, HorizontalTextAlignEnum.LEFT),
    /**
     * happenedAt is the only column with a fixed width (90). actor, event and details have width
     * 0; actor, for example, gets the title key report.column.actor.
     */
    COLUMN2_HAPPENDAT("happenedAt", Date.class, 90, HorizontalTextAlignEnum.LEFT),
    COLUMN3_EVENT("event", String.class, 0, HorizontalTextAlignEnum.LEFT),
    COLUMN4_DETAILS("details", String.class, 0, HorizontalTextAlignEnum.LEFT);

    private final ReportColumn column;

    ActivityReportMetadataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
