/*
 * Persistent, cacheable entity holding a named, language-specific template text with an integer
 * type code. The constructor requires a name and a language, and it passes the language through
 * setLanguage so it is cut to two characters. getTypeByName maps the type names notification,
 * disclaimer and hint to the codes 0, 1 and 2, which are stored in the type field.
 */
package com.dravanix.server.model;

import com.dravanix.exception.TemplateTypeNotFoundException;
import com.dravanix.model.IEntity;
import com.dravanix.model.ITemplate;
import com.dravanix.util.Assert;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Nationalized;

/**
 * Business object for templates.
 */
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
public class Template extends BaseEntity implements ITemplate, IEntity {
    /** The unique identifier within java serialization */
    private static final long serialVersionUID = 2694372350597056182L;
    /** The name of the template */
    @Setter
    @Column(nullable = false)
    private String templateName;
    /** The language of the template */
    @Column(name = "lang", length = 2)
    private String language;
    /** The content of the template */
    @Nationalized
    @Column(length = 16777215)
    private String content;
    /** The type of the template (0 = notification, 1 = disclaimer, 2 = hint) */
    @Column
    private int type;

    /**
     * Creates a new template and sets all attributes. Checks template name and language.
     *
     * @param templateName
     *         The name of the template to create.
     * @param templateLanguage
     *         The language of the template to create.
     * @param templateType
     *         The type of the template.
     * @param templateContent
     *         The content of the template to create.
     */
    public Template(String templateName, String templateLanguage, int templateType, String templateContent) {
        Assert.notNullOrEmpty(templateName, "Template name must be given!");
        Assert.notNullOrEmpty(templateLanguage, "Template language must be given!");

        // Uses the setters rather than the fields, so the language truncation in setLanguage also
        // applies at construction.
        this.setTemplateName(templateName);
        this.setLanguage(templateLanguage);
        this.type = templateType;
        this.content = templateContent;
    }

    /**
     * Util method to get the template type id for a given template type name.
     *
     * @param templateTypeName
     *         The name of the template type to get the template type id for.
     *
     * @return The id for a template type by its name.
     * @throws TemplateTypeNotFoundException
     *         Exception thrown if the template type name doesn't exist.
     */
    public static int getTypeByName(String templateTypeName) throws TemplateTypeNotFoundException {
        // The start value of -1 is never returned: every matching case overwrites it, and any
        // other name throws.
        int typeId = -1;

        // Matching is exact and case-sensitive, so "Hint" throws; a null name throws
        // NullPointerException from the string switch before the default case is reached.
        switch (templateTypeName) {
            case "notification":
                typeId = 0;
                break;
            case "disclaimer":
                typeId = 1;
                break;
            case "hint":
                typeId = 2;
                break;
            default:
                throw new TemplateTypeNotFoundException("No type for template type with name " + templateTypeName + " available!");
        }

        return typeId;
    }

    public void setLanguage(String language) {
        // Keeps at most the first two characters, so "deu" is stored as "de", which fits the
        // column length of 2; null stays null.
        this.language = StringUtils.left(language, 2);
    }

    @Override
    public String getTemplateContent() {
        // Reads the content field, which the class-level Lombok getter also exposes as getContent.
        return this.content;
    }

    public void setTemplateContent(String templateContent) {
        this.content = templateContent;
    }

    public Class<? extends IEntity> getType() {
        return Template.class;
    }

    @Override
    public int getTemplateType() {
        // Returns the stored code as given; the constructor accepts any int, not only the three
        // codes from getTypeByName.
        return this.type;
    }
}
