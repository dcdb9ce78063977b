/*
 * Persistent, cacheable entity that ties an access key to one user, given by UUID and public key
 * hash, and to the entity that key is valid for. Every public constructor leads into a private
 * three-argument constructor that sets the user, hash and target, and the four-argument
 * constructor then adds the key. createReleasable calls the private constructor directly to
 * produce a descriptor with no key, which setAccessKey can fill in later. Equality and hashing use
 * the same five fields, so descriptors compare by content.
 */
package com.dravanix.server.model;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.ICreationAware;
import com.dravanix.model.IEntity;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Access descriptor for a file or a group of files. This is the basic entity of the access management. Each access to a
 * file (group of files) has to be managed via an access descriptor.
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Cacheable
public class AccessDescriptor extends BaseEntity implements IAccessDescriptor, ICreationAware, Serializable {
    /** The unique identifier within java serialization */
    private static final long serialVersionUID = -1898908865792943605L;
    /** Time when the access descriptor was created */
    @Getter
    private Long createdDate = System.currentTimeMillis();
    /** UUID of the user, where the access key is encoded with */
    @Getter
    @Column(length = 36)
    private String userUuid;
    /** Access key, to access the underlying (group of) entities */
    @Column(length = 512)
    private String accessKey;
    /** Hash value of the public key, where the access key is encoded with */
    @Column(length = 137)
    private String publicKeyHash;
    /** UUID of the entity, where the access key is valid for */
    @Getter
    @Column(length = 36)
    private String accessibleUuid;
    /** UUID of the user/system, who granted the access to the underlying entity */
    @Getter
    @Setter
    @Column(length = 36)
    private String createdBy;
    /** The email address of the user */
    @Setter
    @Getter
    @Transient
    private String userEmail;

    /**
     * Constructor for simple access descriptor creation from another access descriptor.
     *
     * @param copyDescriptor
     *         Object to copy from.
     * @param accessibleUuid
     *         The accessible ID to set.
     */
    public AccessDescriptor(IAccessDescriptor copyDescriptor, String accessibleUuid) {
        // Reuses the user, key and hash of an existing descriptor for a different target entity.
        // createdBy is not carried over, and createdDate is the time of this construction rather
        // than that of the source.
        this(copyDescriptor.getUserUuid(), copyDescriptor.getAccessKey(), copyDescriptor.getPublicKeyHash(), accessibleUuid);
    }

    /**
     * Constructor for simple access descriptor creation.
     *
     * @param userEntityUuid
     *         The UUID of the user, where the access key is encoded with.
     * @param accessKey
     *         The key which is required to decrypt underlying entities.
     * @param userEntityPublicKeyHash
     *         The hash value of the public key, where the access key is encoded with
     * @param accessibleEntityUuid
     *         The UUID of the entity, where the access key is valid for.
     */
    public AccessDescriptor(String userEntityUuid, String accessKey, String userEntityPublicKeyHash, String accessibleEntityUuid) {
        // Chains to the private constructor first and only then sets the key, so the three
        // identifying fields are assigned in one place for every path.
        this(userEntityUuid, userEntityPublicKeyHash, accessibleEntityUuid);
        this.accessKey = accessKey;
    }

    /**
     * Constructor to initialize an AccessDescriptor instance without access key.
     *
     * @param userEntity
     *          The UUID of the user, where the access key will be encoded with.
     * @param publicKeyHash
     *          The hash of the user's public key, where the accessKey will be encoded with.
     * @param accessibleUuid
     *          The UUID of the entity, where the access key will be valid for.
     */
    private AccessDescriptor(String userEntity, String publicKeyHash, String accessibleUuid) {
        // accessKey stays null here; only the four-argument constructor and setAccessKey assign
        // it.
        this.userUuid = userEntity;
        this.publicKeyHash = publicKeyHash;
        this.accessibleUuid = accessibleUuid;
    }

    /**
     * Constructor for simple access descriptor cloning.
     *
     * @param clone
     *         Object to clone.
     */
    public AccessDescriptor(IAccessDescriptor clone) {
        // Copies the four identifying fields, including accessibleUuid. As with the other copy
        // constructor, createdBy, createdDate and the transient userEmail are not copied.
        this(clone.getUserUuid(), clone.getAccessKey(), clone.getPublicKeyHash(), clone.getAccessibleUuid());
    }

    @Override
    public boolean equals(Object obj) {
        // Compares user, key, hash, target and creator. createdDate and the transient userEmail
        // are left out, so two descriptors built at different times for the same grant are equal.
        // The cast fixes the lambda's type to AccessDescriptor so it can read these private fields
        // on both objects.
        return doEquals(this, obj, (BaseEntity.EqualTester<AccessDescriptor>) (descriptor, other) ->
                Objects.equals(descriptor.userUuid, other.userUuid)
                        && Objects.equals(descriptor.accessKey, other.accessKey)
                        && Objects.equals(descriptor.publicKeyHash, other.publicKeyHash)
                        && Objects.equals(descriptor.accessibleUuid, other.accessibleUuid)
                        && Objects.equals(descriptor.createdBy, other.createdBy));
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * Replaces the System.currentTimeMillis() default taken when the object was built; the value
     * plays no part in equals or hashCode.
     */
    @Override
    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Get the hash of the public key, where the access key is encoded with.
     *
     * @return The public key hash.
     */
    @Override
    public String getPublicKeyHash() {
        return publicKeyHash;
    }

    /**
     * Get the default type of this entity.
     *
     * @return AccessDescriptor.class
     */
    public Class<? extends IEntity> getType() {
        return AccessDescriptor.class;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, as the equals/hashCode contract requires; changing
        // one list without the other breaks lookups in hash-based collections.
        return doHashCode(userUuid, accessKey, publicKeyHash, accessibleUuid, createdBy);
    }

    /**
     * Method to create a releasable access descriptor without access key.
     *
     * @param userEntity
     *         The UUID of the user
     * @param publicKeyHash
     *         The hash value of the public key, where the access key is encoded with
     * @param accessibleEntityUuid
     *         The UUID of the entity, where the access key is valid for
     *
     * @return The initialized AccessDescriptor without access key.
     */
    public static AccessDescriptor createReleasable(String userEntity, String publicKeyHash, String accessibleEntityUuid) {
        // Leaves accessKey null; the key can be added later through setAccessKey.
        return new AccessDescriptor(userEntity, publicKeyHash, accessibleEntityUuid);
    }
}
