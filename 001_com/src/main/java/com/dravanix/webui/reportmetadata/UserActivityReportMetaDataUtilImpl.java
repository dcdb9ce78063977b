/*
 * Columns of the user activity report, in display order.
 */
package com.dravanix.webui.reportmetadata;

import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.service.ReportColumnMetadataUtils;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Each of the nine constants wraps one ReportColumn, created when the enum loads. getKeyName gives
 * its field, and getDefinition builds a fresh definition from it on each call.
 * createColumnMetadata hands all constants, in declaration order, to
 * ReportColumnMetadataUtils.getSortingColumnsList and returns its result.
 */
public enum UserActivityReportMetaDataUtilImpl implements IReportColumnMetadata {
    ADDRESS("address", String.class, 0, HorizontalTextAlignEnum.LEFT),
    USERNAME("username", String.class, 0, HorizontalTextAlignEnum.LEFT),
    COMPANY("company", String.class, 0, HorizontalTextAlignEnum.LEFT),
    POSITION("position", String.class, 0, HorizontalTextAlignEnum.LEFT),
    /**
     * From here down, the four date columns are each 80 wide and ENABLED is 50 wide, while the
     * four text columns above have width 0. LAST_LOGIN, for example, yields key
     * report.column.lastLogin, field lastLogin, type Date and width 80.
     */
    CREATED("createdDate", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    LAST_LOGIN("lastLogin", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    LAST_DOWNLOAD("lastDownload", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    LAST_UPLOAD("lastUpload", Date.class, 80, HorizontalTextAlignEnum.LEFT),
    ENABLED("enabled", String.class, 50, HorizontalTextAlignEnum.LEFT);

    private final ReportColumn column;

    UserActivityReportMetaDataUtilImpl(String field, Class<?> dataType, int width, HorizontalTextAlignEnum alignment) {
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
