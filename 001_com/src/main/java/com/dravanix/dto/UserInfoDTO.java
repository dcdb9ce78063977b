/*
 * A read-only view of a user for callers that may only learn who a user is: identity, names,
 * language, account state and the public key. The Dozer assembler fills it from the User entity
 * by field; everything else a user has (groups, roles, properties, contact and login data, the
 * private key) stays out of it, and every change through the IUser setters is refused.
 */
package com.dravanix.dto;

import com.dravanix.model.IDisclaimerAcceptedDescriptor;
import com.dravanix.model.IEntity;
import com.dravanix.model.IRole;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.User;

import java.io.Serializable;
import java.util.Set;

import lombok.Getter;

/**
 * Lombok makes a getter for each instance field (the static constants are skipped), and the class
 * declares no setters, so the fields below can only be filled by field access, as reflection does.
 */
@Getter
public class UserInfoDTO implements IUser, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The one message used by every mutator below when it throws.
     */
    private static final String READ_ONLY = "UserInfoDTO is a read-only view of a user";

    private Long id;

    private String uuid;

    private String address;

    private String username;

    private String firstName;

    private String lastName;

    private String language;

    private int state;

    private boolean enabled;

    private boolean systemUser;

    private boolean systemManagedUser;

    private boolean automaticallyGenerated;

    private boolean ldapUser;

    private boolean samlUser;

    /**
     * Lombok names this boolean's getter isE2eEnabled, which the IUser contract reads;
     * setE2eEnabled throws.
     */
    private boolean e2eEnabled;

    private String publicKey;

    private String publicKeyHash;

    private String publicKeyLock;

    /**
     * The entity type this view stands for.
     */
    @Override
    public Class<? extends IEntity> getType() {
        // This returns the entity class, not UserInfoDTO.class, so callers that compare types see
        // this view as the User kind.
        return User.class;
    }

    @Override
    public String getEmail() {
        // The mail address is held in the field named address, so Lombok also makes getAddress,
        // which returns the same value.
        return address;
    }

    @Override
    public String getDisplayLabel() {
        // This calls the entity's static helper with the four values held here, so the label is
        // built without any User instance.
        return User.computeDisplayLabel(firstName, lastName, username, address);
    }

    @Override
    public String getName() {
        // The name is the display label, not the username.
        return getDisplayLabel();
    }

    /**
     * Not part of the view.
     */
    @Override
    public String getPhone() {
        return null;
    }

    @Override
    public String getCompany() {
        // Company, position and signature return null as well, so callers must handle null rather
        // than an empty string.
        return null;
    }

    @Override
    public String getPosition() {
        return null;
    }

    @Override
    public String getSignature() {
        return null;
    }

    /**
     * -1, the value of a user whose account type is not known.
     */
    @Override
    public int getAccountType() {
        return -1;
    }

    @Override
    public int getAssignedLicenseType() {
        // Zero is returned whatever licence type the source user had.
        return 0;
    }

    @Override
    public Long getCreatedDate() {
        // The creation date is a boxed Long and returns null, while the primitive dates below
        // return 0.
        return null;
    }

    @Override
    public long getCurrentLoginDate() {
        return 0L;
    }

    @Override
    public long getLastEnabled() {
        return 0L;
    }

    @Override
    public long getLastCleanupReminderSent() {
        // This reuses the entity's constant for "not yet sent", which agrees with
        // isCleanupReminderSent returning false.
        return User.CLEANUP_REMINDER_NOT_YET_SENT;
    }

    @Override
    public boolean isCleanupReminderSent() {
        return false;
    }

    @Override
    public long getForceNewPasswordDate() {
        return 0L;
    }

    @Override
    public boolean hasNotLoggedInYet() {
        // The login answers are fixed values and are not derived from any field held here.
        return false;
    }

    @Override
    public boolean isInFirstLoginSession() {
        return false;
    }

    @Override
    public boolean isLocked() {
        // A view always reports the user as unlocked, with no lock end and no lock reason.
        return false;
    }

    @Override
    public Long getLockEnd() {
        return null;
    }

    @Override
    public String getLockReason() {
        return null;
    }

    @Override
    public boolean isPipEnabled() {
        return false;
    }

    @Override
    public Set<IUserGroup> getGroups() {
        // Set.of() is immutable, so a caller that tries to add a group to the returned set gets an
        // UnsupportedOperationException.
        return Set.of();
    }

    @Override
    public Set<IRole> getRoles() {
        return Set.of();
    }

    @Override
    public boolean isMemberOfRole(String roleName) {
        // This is false for every role name, null included, because the argument is never read.
        return false;
    }

    @Override
    public ISubmitBox getDefaultSubmitBox() {
        return null;
    }

    @Override
    public <T extends Serializable> T getProperty(String key) {
        // Each key, known or not, yields null, as does getValue below.
        return null;
    }

    @Override
    public Serializable getValue(String key) {
        return null;
    }

    @Override
    public String getPrivateKey() {
        // The private key and the SecuPass salt return null even though the public key, its hash
        // and its lock are copied in.
        return null;
    }

    @Override
    public String getSecuPassGenerationSalt() {
        return null;
    }

    /**
     * Nothing is held that could be dropped.
     */
    @Override
    public void release() {
        // a view holds no properties and no submit box
    }

    @Override
    public void setEmail(String email) {
        // Each mutator from here on throws an unchecked UnsupportedOperationException before
        // touching any field, so a failed call leaves the view unchanged.
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setUsername(String username) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setPasswordHash(String passwordHash) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setState(int state) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setLastCleanupReminderSent(long lastCleanupReminderSent) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setForceNewPasswordDate(long forceNewPasswordDate) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setEnabled(boolean enabled) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setLdapUser(boolean ldapUser) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setSamlUser(boolean samlUser) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setSendEmails(boolean sendEmails) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void addGroup(IUserGroup group) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void removeGroup(IUserGroup group) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void removeAllGroups() {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void overrideRoles(Set<IRole> roles) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void acceptDisclaimer(IDisclaimerAcceptedDescriptor disclaimerAcceptedDescriptor) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void addProperty(String key, Serializable value) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void removeProperty(String key) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setE2eEnabled(boolean e2eEnabled) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setPublicKey(String publicKey) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void generatePublicKeyHash() {
        // The hash cannot be regenerated, so publicKeyHash stays as the copied value even if it no
        // longer matches publicKey.
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setPrivateKey(String privateKey) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void updatePrivateKey(String privateKey) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void resetEncryptionKeys() {
        // Key resets are refused in the same way; they have to go through the entity.
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void resetPublicKeyLock() {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setPublicKeyLock(String publicKeyLock) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void setSecuPassGenerationSalt(String secuPassGenerationSalt) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void updateSecuPassGenerationSalt(String secuPassGenerationSalt) {
        throw new UnsupportedOperationException(READ_ONLY);
    }
}
