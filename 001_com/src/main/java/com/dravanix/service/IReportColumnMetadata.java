/*
 * One column of a report that the user can sort by: its key name (the field sorted on) and its
 * table column definition.
 */
package com.dravanix.service;

public interface IReportColumnMetadata {

    String getKeyName();

    DynamicReportColumnDefinitionMetaData getDefinition();
}
