/*
 * Everything a notification mail is rendered from: its title, its main part in one of the
 * layouts, the default sections it ends with and the language it is written in.
 */
package com.dravanix.notification.domain.template.model;

import java.util.Locale;

import lombok.Getter;

@Getter
public final class TemplateData<T extends TemplateLayoutTypeData> {

    private final TextField title;

    private final T layout;

    private final DefaultSections sections;

    private final Locale language;

    private TemplateData(TextField title, T layout, DefaultSections sections, Locale language) {
        this.title = title;
        this.layout = layout;
        this.sections = sections;
        this.language = language;
    }

    public static <T extends TemplateLayoutTypeData> TemplateData<T> from(TextField title, T layout, DefaultSections sections, Locale language) {
        return new TemplateData<>(title, layout, sections, language);
    }
}
