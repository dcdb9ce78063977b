/*
 * Describes one column of a report table built in code: the message keys of its title and of its
 * sort button label, the data field its cells read, the class of that field's values, its width
 * and the horizontal alignment of its cells. A report lists its columns in display order.
 */
package com.dravanix.service;

import lombok.Value;

import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

@Value
public class DynamicReportColumnDefinitionMetaData {

    /**
     * Message key of the column title.
     */
    String messageCode;

    /**
     * Message key of the column's label on the sort button of the report page.
     */
    String messageCodeButtonJSP;

    /**
     * Name of the data field the column's cells read; also the field to sort by.
     */
    String field;

    /**
     * Class of the field's values, declared on the report field.
     */
    Class<?> dataType;

    /**
     * Width in report units; 0 means the column shares the width the other columns leave free.
     */
    int columnWidth;

    HorizontalTextAlignEnum horizontalTextAlignment;
}
