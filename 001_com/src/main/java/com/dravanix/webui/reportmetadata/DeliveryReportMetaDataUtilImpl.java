/*
 * Columns of the delivery report (and of a user's usage report), in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public enum DeliveryReportMetaDataUtilImpl implements IReportColumnMetadata {
    CREATED("createdDate", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    SENDER("senderAddress", String.class, 0, HorizontalTextAlignEnum.LEFT),
    RECIPIENT("recipientAddress", String.class, 0, HorizontalTextAlignEnum.LEFT),
    SUBJECT("subject", String.class, 0, HorizontalTextAlignEnum.LEFT),
    FILES("filenames", String.class, 0, HorizontalTextAlignEnum.LEFT),
    SIZE("totalSize", Long.class, 60, HorizontalTextAlignEnum.RIGHT),
    DOWNLOADS("downloadCount", Long.class, 50, HorizontalTextAlignEnum.RIGHT),
    LAST_DOWNLOAD("lastDownloadDate", Date.class, 80, HorizontalTextAlignEnum.LEFT);

    private final String field;
    private final Class<?> dataType;
    private final int width;
    private final HorizontalTextAlignEnum alignment;

    DeliveryReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
        return Arrays.stream(values()).map(DeliveryReportMetaDataUtilImpl::getDefinition).toList();
    }
}
