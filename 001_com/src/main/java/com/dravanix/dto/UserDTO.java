/*
 * The transfer object of a user: a plain bean that the Dozer assembler fills from the User entity
 * and maps back, that the user forms bind (including the password and follow-up fields of those
 * forms), and that the views read as the logged-in user. It answers IUser from its own fields the
 * way the entity does, without persistence, session revocation or auditing.
 */
package com.dravanix.dto;

import com.dravanix.exception.CannotChangeKeyPairException;
import com.dravanix.model.IDisclaimerAcceptedDescriptor;
import com.dravanix.model.IEntity;
import com.dravanix.model.IRole;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.User;
import com.dravanix.user.UserHelper;
import com.dravanix.util.Assert;
import com.dravanix.util.HashUtil;
import com.dravanix.util.SecurityUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class UserDTO implements IUser, Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private Long id;

    @Getter
    @Setter
    private String uuid;

    @Getter
    private String address;

    private String username;

    @Getter
    @Setter
    private String firstName;

    @Getter
    @Setter
    private String lastName;

    @Getter
    @Setter
    private String description;

    @Getter
    private String phone;

    @Getter
    @Setter
    private String company;

    @Getter
    @Setter
    private String position;

    @Getter
    private String language;

    @Getter
    @Setter
    private String signature;

    @Setter
    private String passwordHash;

    /**
     * The password the user types to confirm a change on the settings form.
     */
    @Getter
    @Setter
    private String currentPassword;

    /**
     * The new password typed on a form; empty when the password is not to change.
     */
    @Getter
    @Setter
    private String newPassword;

    @Getter
    @Setter
    private String newPasswordRetyped;

    /**
     * Whether the administrator asked to send the account data to the user after saving.
     */
    @Getter
    @Setter
    private boolean sendUserData;

    /**
     * Whether the administrator asked the user to set a new password at the next login.
     */
    @Getter
    @Setter
    private boolean forceNewPassword;

    @Getter
    @Setter
    private int state = 10;

    @Getter
    @Setter
    private int assignedLicenseType = 1;

    @Getter
    @Setter
    private Long createdDate;

    @Getter
    @Setter
    private long lastLogin;

    @Getter
    @Setter
    private long currentLoginDate;

    @Getter
    @Setter
    private long lastEnabled = System.currentTimeMillis();

    @Getter
    @Setter
    private long lastCleanupReminderSent = User.CLEANUP_REMINDER_NOT_YET_SENT;

    @Getter
    @Setter
    private long forceNewPasswordDate;

    @Getter
    private boolean enabled = true;

    @Getter
    @Setter
    private Long lockedUntil;

    @Setter
    private String lockReason;

    @Getter
    @Setter
    private boolean systemUser;

    @Getter
    @Setter
    private boolean systemManagedUser;

    @Getter
    @Setter
    private boolean automaticallyGenerated;

    @Getter
    @Setter
    private boolean ldapUser;

    @Getter
    @Setter
    private boolean samlUser;

    @Getter
    @Setter
    private boolean pipEnabled = true;

    @Getter
    @Setter
    private boolean sendEmails = true;


    /**
     * The user's pseudonymous id for the product improvement program, the same the server's PIP
     * events carry (PipUser): the SHA-256 of the uuid; null while the user has no uuid.
     */
    public String getPipId() {
        return uuid == null ? null : HashUtil.createUntypedHash(uuid, "SHA-256");
    }

    /**
     * The live set, so the mapper and the forms can fill it; null when a form submitted no groups.
     */
    @Getter
    @Setter
    private Set<IUserGroup> groups = new HashSet<>();

    private Set<IRole> rolesOverride;

    @Getter
    @Setter
    private ISubmitBox defaultSubmitBox;

    private Set<IDisclaimerAcceptedDescriptor> disclaimerAcceptedDescriptors = new HashSet<>();

    private Map<String, Serializable> properties = new HashMap<>();

    private Map<String, Serializable> settings = new HashMap<>();

    @Getter
    @Setter
    private boolean e2eEnabled;

    private String publicKey;

    private String publicKeyHash;

    private String privateKey;

    @Getter
    @Setter
    private String publicKeyLock;

    @Getter
    private String secuPassGenerationSalt;

    /**
     * The entity type this object stands for.
     */
    @Override
    public Class<? extends IEntity> getType() {
        return User.class;
    }

    /**
     * Trimmed and lowercased, as the entity stores it.
     */
    public void setAddress(String address) {
        this.address = StringUtils.lowerCase(StringUtils.trim(address));
    }

    @Override
    public String getEmail() {
        return getAddress();
    }

    @Override
    public void setEmail(String email) {
        setAddress(email);
    }

    /**
     * The login name, or the address when no login name is set.
     */
    @Override
    public String getUsername() {
        return StringUtils.isEmpty(username) ? address : username;
    }

    /**
     * Trimmed and lowercased, as the entity stores it.
     */
    @Override
    public void setUsername(String username) {
        this.username = StringUtils.lowerCase(StringUtils.trim(username));
    }

    public void setPhone(String phone) {
        this.phone = StringUtils.lowerCase(phone);
    }

    public void setLanguage(String language) {
        this.language = StringUtils.lowerCase(language, Locale.ROOT);
    }

    /**
     * "First Last" when both names are set, else the login name, else the address.
     */
    @Override
    public String getDisplayLabel() {
        return User.computeDisplayLabel(firstName, lastName, username, address);
    }

    @Override
    public String getName() {
        return getDisplayLabel();
    }

    /**
     * 2 if a group is of type 10, 0 for other memberships and -1 without groups.
     */
    @Override
    public int getAccountType() {
        int accountType = -1;
        if (groups != null) {
            for (IUserGroup group : groups) {
                if (group.getUserGroupType() == 10) {
                    return 2;
                }
                accountType = 0;
            }
        }
        return accountType;
    }

    @Override
    public boolean isCleanupReminderSent() {
        return lastCleanupReminderSent > 0L;
    }

    @Override
    public boolean hasNotLoggedInYet() {
        return lastLogin == 0;
    }

    @Override
    public boolean isInFirstLoginSession() {
        return lastLogin == currentLoginDate;
    }

    /**
     * Re-enabling resets the cleanup reminder and stamps lastEnabled; the anonymous user is never
     * disabled. An unchanged value changes nothing.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) {
            return;
        }
        if (enabled) {
            lastCleanupReminderSent = User.CLEANUP_REMINDER_NOT_YET_SENT;
            lastEnabled = System.currentTimeMillis();
        } else if (SecurityUtil.isAnonymousUser(this)) {
            log.warn("User [{}] must not be disabled.", uuid);
            return;
        }
        this.enabled = enabled;
    }

    /**
     * Locked while lockedUntil lies in the future.
     */
    @Override
    public boolean isLocked() {
        return lockedUntil != null && lockedUntil > System.currentTimeMillis();
    }

    /**
     * The end of the current lock; null when unlocked or locked without expiry.
     */
    @Override
    public Long getLockEnd() {
        return isLocked() && lockedUntil != User.LOCK_WITHOUT_EXPIRY ? lockedUntil : null;
    }

    /**
     * The reason of the current lock; null once the lock has expired.
     */
    @Override
    public String getLockReason() {
        return isLocked() ? lockReason : null;
    }

    @Override
    public void addGroup(IUserGroup group) {
        Assert.notNull(group, "Group to add must not be null!");
        if (groups == null) {
            groups = new HashSet<>();
        }
        groups.add(group);
    }

    @Override
    public void removeGroup(IUserGroup group) {
        Assert.notNull(group, "Group to remove must not be null!");
        if (groups != null) {
            groups.remove(group);
        }
    }

    @Override
    public void removeAllGroups() {
        if (groups != null) {
            groups.clear();
        }
    }

    /**
     * The override set by overrideRoles if any, else the union of the groups' roles; read-only.
     */
    @Override
    public Set<IRole> getRoles() {
        Set<IRole> roles = new HashSet<>();
        if (rolesOverride != null) {
            roles.addAll(rolesOverride);
        } else if (groups != null) {
            for (IUserGroup group : groups) {
                roles.addAll(group.getRoles());
            }
        }
        return Collections.unmodifiableSet(roles);
    }

    /**
     * Replaces the membership roles; null goes back to them.
     */
    @Override
    public void overrideRoles(Set<IRole> roles) {
        this.rolesOverride = roles;
    }

    @Override
    public boolean isMemberOfRole(String roleName) {
        return UserHelper.isMemberOfRole(roleName, getRoles());
    }

    @Override
    public void acceptDisclaimer(IDisclaimerAcceptedDescriptor disclaimerAcceptedDescriptor) {
        disclaimerAcceptedDescriptors.add(disclaimerAcceptedDescriptor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public void addProperty(String key, Serializable value) {
        properties.put(key, value);
    }

    @Override
    public void removeProperty(String key) {
        properties.remove(key);
    }

    @Override
    public Serializable getValue(String key) {
        return settings.get(key);
    }

    /**
     * Null unless end-to-end encryption is enabled.
     */
    @Override
    public String getPublicKey() {
        return e2eEnabled ? publicKey : null;
    }

    /**
     * Refused while a key is set and end-to-end encryption is enabled; the hash is recomputed, so
     * a null or empty key fails with IllegalArgumentException.
     */
    @Override
    public void setPublicKey(String publicKey) throws CannotChangeKeyPairException {
        if (this.publicKey != null && e2eEnabled) {
            throw new CannotChangeKeyPairException(
                    "Public key cannot be changed once set. If you really want to change it call resetEncryptionKeys before setting the new key."
            );
        }
        this.publicKey = publicKey;
        generatePublicKeyHash();
    }

    /**
     * Generated from the public key when missing, whether or not end-to-end encryption is enabled.
     */
    @Override
    public String getPublicKeyHash() {
        if (StringUtils.isEmpty(publicKeyHash) && StringUtils.isNotEmpty(publicKey)) {
            generatePublicKeyHash();
        }
        return publicKeyHash;
    }

    @Override
    public void generatePublicKeyHash() {
        Assert.notNullOrEmpty(publicKey, "A public key must be set in order to generate its hash.");
        publicKeyHash = HashUtil.createSHA512(publicKey);
    }

    /**
     * Null unless end-to-end encryption is enabled.
     */
    @Override
    public String getPrivateKey() {
        return e2eEnabled ? privateKey : null;
    }

    /**
     * Refused while a key is set and end-to-end encryption is enabled.
     */
    @Override
    public void setPrivateKey(String privateKey) throws CannotChangeKeyPairException {
        if (this.privateKey != null && e2eEnabled) {
            throw new CannotChangeKeyPairException(
                    "Private key cannot be changed once set. If you really want to change it call resetEncryptionKeys before setting the new key."
            );
        }
        this.privateKey = privateKey;
    }

    /**
     * Replaces the private key without the guard of setPrivateKey.
     */
    @Override
    public void updatePrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Disables end-to-end encryption and clears the keys, the key hash and the salt, so they can
     * be set anew; the public key lock is kept.
     */
    @Override
    public void resetEncryptionKeys() {
        e2eEnabled = false;
        publicKey = null;
        publicKeyHash = null;
        privateKey = null;
        secuPassGenerationSalt = null;
    }

    @Override
    public void resetPublicKeyLock() {
        publicKeyLock = null;
    }

    /**
     * The salt can be set once; only the same value may be set again.
     */
    @Override
    public void setSecuPassGenerationSalt(String secuPassGenerationSalt) {
        Assert.isTrue(StringUtils.isEmpty(this.secuPassGenerationSalt)
                        || secuPassGenerationSalt.equals(this.secuPassGenerationSalt),
                "The salt may not be changed");
        this.secuPassGenerationSalt = secuPassGenerationSalt;
    }

    /**
     * Replaces the salt without the write-once check of setSecuPassGenerationSalt.
     */
    @Override
    public void updateSecuPassGenerationSalt(String secuPassGenerationSalt) {
        this.secuPassGenerationSalt = secuPassGenerationSalt;
    }

    /**
     * Drops the properties and the default submit box.
     */
    @Override
    public void release() {
        properties.clear();
        defaultSubmitBox = null;
    }
}
