/*
 * A text field of a secure form: the size of its text area, a regular expression its text must
 * match, and a default value, given or taken from an attribute of the user.
 */
package com.dravanix.server.model.customfield;

import com.dravanix.model.IEntity;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Entity
@Audited
@DiscriminatorValue("textfield")
@Getter
@Setter
public class CustomFieldTextfield extends SecuFormCustomField {

    private static final long serialVersionUID = 1L;

    /**
     * Number of lines of the text area.
     */
    private int textAreaSize;

    private String regex;

    private String defaultValue;

    private boolean useUserAttributeAsDefaultValue;

    private String userAttributeForDefaultValue;

    @Override
    public Class<? extends IEntity> getType() {
        return CustomFieldTextfield.class;
    }
}
