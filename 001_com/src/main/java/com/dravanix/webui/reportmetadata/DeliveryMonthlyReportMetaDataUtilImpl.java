/*
 * Columns of the monthly delivery report: the scope label, then senders, recipients, downloads, deliveries, files and total file size, in this order (the manager fills them by position).
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public enum DeliveryMonthlyReportMetaDataUtilImpl implements IReportColumnMetadata {
    SCOPE("scope", String.class, 0, HorizontalTextAlignEnum.LEFT),
    SENDERS("senderCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    RECIPIENTS("recipientCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    DOWNLOADS("downloadsCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    DELIVERIES("deliveryCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    FILES("fileCount", String.class, 80, HorizontalTextAlignEnum.RIGHT),
    FILE_SIZE("fileSizeSum", String.class, 90, HorizontalTextAlignEnum.RIGHT);

    private final String field;
    private final Class<?> dataType;
    private final int width;
    private final HorizontalTextAlignEnum alignment;

    DeliveryMonthlyReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
        return Arrays.stream(values()).map(DeliveryMonthlyReportMetaDataUtilImpl::getDefinition).toList();
    }
}
