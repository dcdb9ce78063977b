/*
 * A share (NODETYPE 3, and the base of the delivery shares): the root folder of a tree of files
 * with its memberships, one of which is the owner's (column OWNER_ID). The security level decides
 * encryption (20 and above is end to end), a positive expiration period lets the share expire
 * that many milliseconds after creation, and the review result records the outcome of the last
 * file review. As a transfer endpoint a share receives uploads and serves downloads on behalf of
 * its owner. A share belongs to itself: its shareId is its own id once it is saved.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUser;

import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PostPersist;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;

@Entity
@DiscriminatorValue("3")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class Share extends Folder implements IShare {

    private static final long serialVersionUID = 1L;

    /**
     * Lowest security level whose content is encrypted end to end.
     */
    private static final int ENCRYPTED_SECURITY_LEVEL = 20;

    /**
     * The owner's membership; it is one of the share's memberships as well.
     */
    @OneToOne(targetEntity = ShareMembership.class, fetch = FetchType.LAZY)
    private IShareMembership owner;

    @OneToMany(targetEntity = ShareMembership.class, mappedBy = "share", fetch = FetchType.LAZY,
            cascade = CascadeType.ALL, orphanRemoval = true)
    @BatchSize(size = 25)
    private Set<IShareMembership> shareMemberships = new HashSet<>();

    private int securityLevel;

    /**
     * Milliseconds from creation until the share expires; zero or less means it never does.
     */
    private long expirationPeriod;

    /**
     * One of the ReviewShareResult codes; -1 until the files were reviewed.
     */
    private int reviewResult = -1;

    protected Share(String uuid, int securityLevel, long expirationPeriod) {
        useUuid(uuid);
        this.securityLevel = securityLevel;
        this.expirationPeriod = expirationPeriod;
    }

    /**
     * Whether content at this security level is encrypted end to end.
     */
    public static boolean isEncrypted(int securityLevel) {
        return securityLevel >= ENCRYPTED_SECURITY_LEVEL;
    }

    @Override
    public boolean isEncrypted() {
        return isEncrypted(securityLevel);
    }

    @Override
    public long getExpirationDate() {
        return getCreatedDate() + getExpirationPeriod();
    }

    @Override
    public Class<? extends IEntity> getType() {
        return Share.class;
    }

    /**
     * The owner's address, or null for a share without an owner.
     */
    @Override
    public String getAddress() {
        return owner == null || owner.getShareMember() == null ? null : owner.getShareMember().getAddress();
    }

    /**
     * The hash of the owner's public key, since content put into the share is encrypted for its
     * owner; null when the owner is not a user or has no key.
     */
    @Override
    public String getPublicKeyHash() {
        return owner != null && owner.getShareMember() instanceof IUser user ? user.getPublicKeyHash() : null;
    }

    /**
     * Gives a share that was just inserted its own id as share id, so the nodes below it can copy
     * it.
     */
    @PostPersist
    protected void belongToItself() {
        if (getShareId() == null) {
            setShareId(getId());
        }
    }
}
