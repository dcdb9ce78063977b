/*
 * Records that a user accepted a disclaimer: its kind, the hash of its text and its language.
 */
package com.dravanix.server.model;

import com.dravanix.model.IDisclaimerAcceptedDescriptor;
import com.dravanix.model.IEntity;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Two descriptors are equal when their disclaimer kind, hash and language match; the uuid and the
 * acceptance time play no part, so accepting the same text in the same language twice gives equal
 * descriptors.
 */
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
public class DisclaimerAcceptedDescriptor extends BaseEntity implements IDisclaimerAcceptedDescriptor {

    private static final long serialVersionUID = 1L;

    private int acceptedDisclaimerType;

    /**
     * The hash column holds at most 128 characters, and the language column below at most two.
     */
    @Column(length = 128)
    private String disclaimerHash;

    @Column(length = 2)
    private String language;

    /**
     * Epoch milliseconds taken when the object is constructed, not when the row is saved.
     */
    private long acceptedDate = System.currentTimeMillis();

    /**
     * The hash comes before the kind here, unlike the field order, so callers must pass the
     * arguments in this order.
     */
    public DisclaimerAcceptedDescriptor(String disclaimerHash, int acceptedDisclaimerType, String language) {
        this.disclaimerHash = disclaimerHash;
        this.acceptedDisclaimerType = acceptedDisclaimerType;
        this.language = language;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return DisclaimerAcceptedDescriptor.class;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj, (BaseEntity.EqualTester<DisclaimerAcceptedDescriptor>) (descriptor, other) ->
                descriptor.acceptedDisclaimerType == other.acceptedDisclaimerType
                        && Objects.equals(descriptor.disclaimerHash, other.disclaimerHash)
                        && Objects.equals(descriptor.language, other.language));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal descriptors land in the same
        // hash bucket.
        return doHashCode(acceptedDisclaimerType, disclaimerHash, language);
    }
}
