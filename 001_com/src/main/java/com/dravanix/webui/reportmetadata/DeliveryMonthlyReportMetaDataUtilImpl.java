/*
 * Columns of the monthly delivery report: the scope label, then senders, recipients, downloads, deliveries, files and total file size, in this order (the manager fills them by position).
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Every constant stores one ReportColumn, made at class load. getKeyName returns its field, and
 * getDefinition builds a fresh definition from it on each call. createColumnMetadata hands the
 * seven constants, in declaration order, to ReportColumnMetadataUtils.getSortingColumnsList, so
 * reordering the constants here also reorders what that call receives.
 */
public enum DeliveryMonthlyReportMetaDataUtilImpl implements IReportColumnMetadata {
    SCOPE("scope", String.class, 0, HorizontalTextAlignEnum.LEFT),
    /**
     * The six counts are typed String yet aligned right. Each is 80 wide except FILE_SIZE, which
     * is 90. SCOPE alone has width 0, and its title key is report.column.scope.
     */
    SENDERS("senderCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    RECIPIENTS("recipientCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    DOWNLOADS("downloadsCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    DELIVERIES("deliveryCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    FILES("fileCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    FILE_SIZE("fileSizeSum", String.class, 90, HorizontalTextAlignEnum.RIGHT);

    private final ReportColumn column;

    DeliveryMonthlyReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
