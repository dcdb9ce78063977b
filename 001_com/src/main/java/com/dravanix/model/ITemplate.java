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
}
