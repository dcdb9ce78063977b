/*
 * A recipient of a secure form: a user, or a group whose members all receive.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * Envers records each change to a recipient; the group link is kept without requiring the group's
 * own history.
 */
@Entity
@Audited
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class SecuFormRecipient extends BaseEntity implements ISecuFormRecipient {

    private static final long serialVersionUID = 1L;

    /**
     * The user and the group are loaded eagerly with the recipient because getName reads them.
     */
    @ManyToOne(targetEntity = User.class, fetch = FetchType.EAGER)
    private IUser user;

    @ManyToOne(targetEntity = UserGroup.class, fetch = FetchType.EAGER)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private IUserGroup group;

    /**
     * A set user wins over a group: user and group both set gives the user's display label, group
     * alone gives the group's name, neither gives null.
     */
    @Override
    public String getName() {
        if (user != null) {
            return user.getDisplayLabel();
        }
        return group != null ? group.getName() : null;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return SecuFormRecipient.class;
    }
}
