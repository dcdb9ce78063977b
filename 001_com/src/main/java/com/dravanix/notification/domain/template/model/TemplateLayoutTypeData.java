/*
 * The main part of a notification mail in one of its layouts: a text alone, a text with a button,
 * details with a text and a button, and so on. Each layout names the template under
 * layouts/ that renders it.
 */
package com.dravanix.notification.domain.template.model;

public interface TemplateLayoutTypeData {

    /**
     * The name of the layout's template without folder and extension, e.g. "mailtext".
     */
    String getTemplateName();

    /**
     * Whether the mail names the server at its top, so that a security notice can be told apart
     * from a look-alike mail.
     */
    default boolean isBranded() {
        return false;
    }
}
