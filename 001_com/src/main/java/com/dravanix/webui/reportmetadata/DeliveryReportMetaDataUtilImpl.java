/*
 * Columns of the delivery report (and of a user's usage report), in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Each of the eight constants wraps one ReportColumn, built once when the enum is loaded.
 * getKeyName yields the field, and getDefinition builds a new definition from it on each call.
 * createColumnMetadata returns what ReportColumnMetadataUtils.getSortingColumnsList makes of all
 * constants in declaration order.
 */
public enum DeliveryReportMetaDataUtilImpl implements IReportColumnMetadata {
    CREATED("createdDate", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    SENDER("senderAddress", String.class, 0, HorizontalTextAlignEnum.LEFT),
    RECIPIENT("recipientAddress", String.class, 0, HorizontalTextAlignEnum.LEFT),
    SUBJECT("subject", String.class, 0, HorizontalTextAlignEnum.LEFT),
    FILES("filenames", String.class, 0, HorizontalTextAlignEnum.LEFT),
    /**
     * SIZE and DOWNLOADS are the only Long columns and the only ones aligned right. SIZE, for
     * example, becomes the definition with key report.column.totalSize, field totalSize, type Long
     * and width 60.
     */
    SIZE("totalSize", Long.class, 60, HorizontalTextAlignEnum.RIGHT),
    DOWNLOADS("downloadCount", Long.class, 50, HorizontalTextAlignEnum.RIGHT),
    LAST_DOWNLOAD("lastDownloadDate", Date.class, 80, HorizontalTextAlignEnum.LEFT);

    private final ReportColumn column;

    DeliveryReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
