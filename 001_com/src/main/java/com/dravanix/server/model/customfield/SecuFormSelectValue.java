/*
 * A value of a selection field of a secure form, with the recipients it sends to. New recipients
 * are stored with the value (as a form stores its own new recipients).
 */
package com.dravanix.server.model.customfield;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.ISecuFormSelectValue;
import com.dravanix.server.model.BaseEntity;
import com.dravanix.server.model.SecuFormRecipient;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToMany;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.envers.Audited;

@Entity
@Audited
@NoArgsConstructor
@Getter
@Setter
public class SecuFormSelectValue extends BaseEntity implements ISecuFormSelectValue {

    private static final long serialVersionUID = 1L;

    private String value;

    private int position;

    @ManyToMany(targetEntity = SecuFormRecipient.class, fetch = FetchType.EAGER, cascade = CascadeType.PERSIST)
    @BatchSize(size = 20)
    private Set<ISecuFormRecipient> secuFormRecipients = new HashSet<>();

    @Override
    public Class<? extends IEntity> getType() {
        return SecuFormSelectValue.class;
    }
}
