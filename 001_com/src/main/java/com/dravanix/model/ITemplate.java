/*
 * A text template in one language, such as a notification or a disclaimer.
 */
package com.dravanix.model;

public interface ITemplate {

    String getTemplateName();

    String getLanguage();

    String getContent();

    String getTemplateContent();

    int getTemplateType();

    /**
     * Disclaimers (type 1) and hints (type 2) are texts the administrators word and edit; any
     * other type, such as a notification (type 0), is not edited through the template pages.
     */
    default boolean isWritableByUser() {
        return getTemplateType() == 1 || getTemplateType() == 2;
    }
}
