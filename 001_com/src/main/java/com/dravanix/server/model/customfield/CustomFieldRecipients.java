/*
 * A selection field of a secure form whose values choose the recipients of the message.
 */
package com.dravanix.server.model.customfield;

import com.dravanix.model.IEntity;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import org.hibernate.envers.Audited;

@Entity
@Audited
@DiscriminatorValue("recipients")
public class CustomFieldRecipients extends CustomFieldSelection {

    private static final long serialVersionUID = 1L;

    @Override
    public Class<? extends IEntity> getType() {
        return CustomFieldRecipients.class;
    }
}
