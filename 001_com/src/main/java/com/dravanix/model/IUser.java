/*
 * A user account: the person's details, group memberships and roles, the account's state and
 * locks, and the key pair for end-to-end encryption.
 */
package com.dravanix.model;

import com.dravanix.exception.CannotChangeKeyPairException;

import java.io.Serializable;
import java.util.Set;

public interface IUser extends IShareMember, IPropertyProvider, IRecipient, ISender {

    /**
     * The state of an account whose registration is complete.
     */
    int STATE_ACTIVATED = 40;

    String getEmail();

    void setEmail(String email);

    String getUsername();

    void setUsername(String username);

    String getFirstName();

    String getLastName();

    String getDisplayLabel();

    String getPhone();

    String getCompany();

    String getPosition();

    String getLanguage();

    String getSignature();

    void setPasswordHash(String passwordHash);

    int getState();

    void setState(int state);

    int getAccountType();

    int getAssignedLicenseType();

    Long getCreatedDate();

    long getCurrentLoginDate();

    long getLastEnabled();

    long getLastCleanupReminderSent();

    void setLastCleanupReminderSent(long lastCleanupReminderSent);

    boolean isCleanupReminderSent();

    long getForceNewPasswordDate();

    void setForceNewPasswordDate(long forceNewPasswordDate);

    boolean hasNotLoggedInYet();

    boolean isInFirstLoginSession();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Disabled after the registration was complete, so only an admin can enable it again.
     */
    default boolean isDeactivated() {
        return !isEnabled() && getState() == STATE_ACTIVATED;
    }

    boolean isLocked();

    Long getLockEnd();

    String getLockReason();

    boolean isSystemUser();

    boolean isSystemManagedUser();

    boolean isAutomaticallyGenerated();

    boolean isLdapUser();

    void setLdapUser(boolean ldapUser);

    boolean isSamlUser();

    void setSamlUser(boolean samlUser);

    boolean isPipEnabled();

    void setSendEmails(boolean sendEmails);

    Set<IUserGroup> getGroups();

    void addGroup(IUserGroup group);

    void removeGroup(IUserGroup group);

    void removeAllGroups();

    Set<IRole> getRoles();

    void overrideRoles(Set<IRole> roles);

    boolean isMemberOfRole(String roleName);

    ISubmitBox getDefaultSubmitBox();

    void acceptDisclaimer(IDisclaimerAcceptedDescriptor disclaimerAcceptedDescriptor);

    /**
     * A setting of the user's own, or null.
     */
    Serializable getValue(String key);

    void addProperty(String key, Serializable value);

    void removeProperty(String key);

    boolean isE2eEnabled();

    void setE2eEnabled(boolean e2eEnabled);

    String getPublicKey();

    void setPublicKey(String publicKey) throws CannotChangeKeyPairException;

    String getPublicKeyHash();

    void generatePublicKeyHash();

    String getPrivateKey();

    void setPrivateKey(String privateKey) throws CannotChangeKeyPairException;

    void updatePrivateKey(String privateKey);

    void resetEncryptionKeys();

    void resetPublicKeyLock();

    String getPublicKeyLock();

    void setPublicKeyLock(String publicKeyLock);

    String getSecuPassGenerationSalt();

    void setSecuPassGenerationSalt(String secuPassGenerationSalt);

    void updateSecuPassGenerationSalt(String secuPassGenerationSalt);

    /**
     * Detaches what the user owns before the user is deleted.
     */
    void release();
}
