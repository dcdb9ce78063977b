/*
 * Columns of the delivery download protocol report, in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Each of the five constants holds one ReportColumn, created when the enum loads. getKeyName gives
 * that column's field, and getDefinition builds a new definition from it on every call.
 * createColumnMetadata passes all constants, in declaration order, to
 * ReportColumnMetadataUtils.getSortingColumnsList.
 */
public enum DeliveryDownloadProtocolReportMetaDataUtilImpl implements IReportColumnMetadata {
    HAPPENED_AT("happenedAt", Date.class, 90, HorizontalTextAlignEnum.LEFT),
    /**
     * Only HAPPENED_AT (90) and ORIGIN (60) have a fixed width; USER, SENDER and SUBJECT have 0.
     * Key names differ from constant names, so USER's title comes from report.column.userEmail.
     */
    USER("userEmail", String.class, 0, HorizontalTextAlignEnum.LEFT),
    SENDER("senderAddress", String.class, 0, HorizontalTextAlignEnum.LEFT),
    SUBJECT("subject", String.class, 0, HorizontalTextAlignEnum.LEFT),
    ORIGIN("origin", String.class, 60, HorizontalTextAlignEnum.LEFT);

    private final ReportColumn column;

    DeliveryDownloadProtocolReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
