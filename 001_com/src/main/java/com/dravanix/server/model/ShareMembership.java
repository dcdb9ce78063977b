/*
 * The membership of a user (shareMember, column SHAREMEMBER_ID) in a share (column NODE_ID):
 * whether the user owns the share, who created the membership, and its state (30 active, 40 and
 * above when an administrator reset the member's keys).
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IShareMember;
import com.dravanix.model.IShareMembership;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class ShareMembership extends BaseEntity implements IShareMembership {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "node_ID")
    private Share share;

    @ManyToOne(targetEntity = User.class, fetch = FetchType.LAZY)
    private IShareMember shareMember;

    private boolean isOwner;

    private int state;

    @Column(length = 36)
    private String createdBy;

    @Override
    public Class<? extends IEntity> getType() {
        return ShareMembership.class;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj,
                (ShareMembership membership, ShareMembership other) -> Objects.equals(membership.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }
}
