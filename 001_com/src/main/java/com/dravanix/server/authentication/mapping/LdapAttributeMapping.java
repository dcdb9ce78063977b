/*
 * Maps LDAP directory attributes onto a User, building on AttributeMapping with configurable
 * attribute keys. Mapping failures from the superclass are raised as LdapMappingException. It adds
 * a mandatory fingerprint check, binds the fingerprint to an LDAP user, and then sets the enabled
 * flag from either an explicit active attribute or the userAccountControl attribute.
 */
package com.dravanix.server.authentication.mapping;

import com.dravanix.server.model.User;
import com.dravanix.server.security.domain.saml.infrastructure.IProviderContext;
import com.dravanix.server.util.LDAPUtil;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ldap.NoSuchAttributeException;
import org.springframework.security.authentication.AuthenticationServiceException;

@Log4j2
@Setter
@Getter
public class LdapAttributeMapping extends AttributeMapping {

  private String emailAttributeKey;
  private String firstNameAttributeKey;
  private String lastNameAttributeKey;
  private String fingerprintAttributeKey;
  private String activeAttributeKey;
  private String companyAttributeKey;
  private String phoneAttributeKey;
  private String positionAttributeKey;
  private String usernameAttributeKey;
  /**
   * Default key for the account-control attribute; the other keys have no default and come from
   * configuration through the setters.
   */
  private String userAccountControlAttributeKey = "userAccountControl";

  @Override
  protected void throwMappingException(String message) {
    throw new LdapMappingException(message);
  }

  @Override
  public void checkMandatoryAttributes(IProviderContext context) {
    // Superclass checks run first, then the fingerprint check, so either can abort the login.
    super.checkMandatoryAttributes(context);
    checkMandatoryFingerprintAttribute(context);
  }

  @Override
  protected void mapAttributes(IProviderContext context, User user) {
    super.mapAttributes(context, user);
    // The fingerprint is mapped after the base attributes, and the active state is mapped last.
    mapFingerprint(context, user);
    mapUserActive(context, user);
  }

  protected void checkMandatoryFingerprintAttribute(IProviderContext context) {
    // A missing or empty fingerprint value rejects the login instead of mapping a user without
    // one.
    if (StringUtils.isEmpty(getAttribute(context, fingerprintAttributeKey))) {
      throw new AuthenticationServiceException("LDAP context attribute [" + fingerprintAttributeKey + "] containing the fingerprint value is not defined or doesn't exist. This is not allowed." 
          + "Please check configuration.");
    }
  }

  protected void mapFingerprint(IProviderContext context, User user) {
    // Rejects a directory login that resolved to a local, non-LDAP account rather than attaching a
    // fingerprint to it.
    if (!user.isLdapUser()) {
      throw new AuthenticationServiceException("The directory login matches the local account [" + user.getUuid() + "]");
    }
    user.mapLdapFingerprint(getAttribute(context, this.fingerprintAttributeKey));
  }

  protected void mapUserActive(IProviderContext context, User user) {
    // An explicit active attribute wins. Otherwise userAccountControl is consulted only for a
    // disabled user, so an enabled user is never disabled here.
    if (StringUtils.isNotEmpty(this.activeAttributeKey)) {
      mapActiveAttribute(context, user);
    } else if (!user.isEnabled()) {
      mapUserAccountControlAttribute(context, user);
    }
  }

  protected void mapUserAccountControlAttribute(IProviderContext context, User user) {
    try {
      log.debug("Map 'userAccountControl' attribute [{}]", this.userAccountControlAttributeKey);
      // Can only enable: if LDAPUtil reports the account as not enabled, the user stays disabled.
      if (LDAPUtil.isEnabled(context, this.userAccountControlAttributeKey)) {
        user.setEnabled(true);
      }
    } catch (NoSuchAttributeException ex) {
      throw new AuthenticationServiceException("Failed to check if user is activated. "
          + "'userAccountControl' attribute defined by ldap field ["
          + userAccountControlAttributeKey + "] does not exist. Set a correct value, e.g.: " 
          + "userAccountControl", ex);
    }
  }

  protected void mapActiveAttribute(IProviderContext context, User user) {
    log.debug("Map 'active' attribute [{}]", this.activeAttributeKey);
    String attribute = getAttribute(context, this.activeAttributeKey);

    // Compared case-insensitively: "TRUE" enables and "false" disables. Any other value, including
    // empty or null, fails the login.
    if (Boolean.TRUE.toString().equalsIgnoreCase(attribute)) {
      user.setEnabled(true);
    } else if (Boolean.FALSE.toString().equalsIgnoreCase(attribute)) {
      user.setEnabled(false);
    } else {
      throw new AuthenticationServiceException("Failed to map attribute from ldap user."
          + " 'active' attribute defined by LDAP field ["
          + activeAttributeKey + "] must be true or false.");
    }
  }

}
