/*
 * Helpers over a report's sortable column list.
 */
package com.dravanix.service;

import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ReportColumnMetadataUtils {

    public static List<DynamicReportColumnDefinitionMetaData> getSortingColumnsList(List<? extends IReportColumnMetadata> columns) {
        return columns.stream().map(IReportColumnMetadata::getDefinition).toList();
    }

    /** The column with the given key name, or null when none has it. */
    public static IReportColumnMetadata getReportColumnMetadata(String keyName, IReportColumnMetadata[] columns) {
        return Arrays.stream(columns).filter(c -> c.getKeyName().equals(keyName)).findFirst().orElse(null);
    }
}
