/*
 * The transfer object of a template: a copy of its name, language, type and content that the
 * template service hands to the views instead of the entity.
 */
package com.dravanix.dto;

import com.dravanix.model.ITemplate;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
public class TemplateDTO implements ITemplate, Serializable {

    private static final long serialVersionUID = 1L;

    private String templateName;

    private String language;

    private int templateType;

    /**
     * Settable, so the template form can carry edited content back to the service.
     */
    @Setter
    private String content;

    public TemplateDTO(ITemplate template) {
        this.templateName = template.getTemplateName();
        this.language = template.getLanguage();
        this.templateType = template.getTemplateType();
        this.content = template.getTemplateContent();
    }

    @Override
    public String getTemplateContent() {
        return content;
    }
}
