/*
 * Closed set of widgets a config property can render as.
 */
package com.dravanix.webui.config.form;

/** Form widget a config property renders as in the settings view. */
public enum ConfigWidget {
    CHECKBOX, TEXT, NUMBER, URL, PASSWORD, SELECT, MULTI_SELECT, COLOR, DATETIME, FILE
}
