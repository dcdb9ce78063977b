/*
 * Names each account property that can appear in an audit change. For properties read from the
 * user, it holds a function that turns the value into a string or null. Text is normalized with
 * blankToNull and booleans become "true" or "false", so two snapshots of an unchanged account give
 * equal strings. Constants declared without a function always yield null and serve only as names.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * The account properties that might be recorded when an account is changed.
 * <p>
 * {@link #PASSWORD} and {@link #SECUPASS} are only recorded as being
 * redacted, their values are never part of the audit record.
 */
enum AuditAccountProperty {

  EMAIL(user -> blankToNull(user.getEmail())),
  FIRST_NAME(user -> blankToNull(user.getFirstName())),
  LAST_NAME(user -> blankToNull(user.getLastName())),
  COMPANY(user -> blankToNull(user.getCompany())),
  POSITION(user -> blankToNull(user.getPosition())),
  PHONE(user -> blankToNull(user.getPhone())),
  LANGUAGE(user -> blankToNull(user.getLanguage())),
  SIGNATURE(user -> blankToNull(user.getSignature())),
  PIP_ENABLED(user -> String.valueOf(user.isPipEnabled())),
  SUBMIT_BOX_NAME(user -> submitBox(user, ISubmitBox::getName)),
  SUBMIT_BOX_ENABLED(user -> submitBox(user, box -> String.valueOf(box.isEnabled()))),
  USERNAME(user -> blankToNull(user.getUsername())),
  ENABLED(user -> String.valueOf(user.isEnabled())),
  /**
   * The result is "true" only for a positive date; 0 or a negative value gives "false".
   */
  FORCE_NEW_PASSWORD(user -> String.valueOf(user.getForceNewPasswordDate() > 0)),
  LDAP_USER(user -> String.valueOf(user.isLdapUser())),
  SAML_USER(user -> String.valueOf(user.isSamlUser())),
  TFA_OBLIGATED,
  AUTOMATICALLY_GENERATED,
  GROUPS,
  PASSWORD,
  SECUPASS_ENABLED,
  SECUPASS;

  private final Function<IUser, @Nullable String> value;

  /**
   * Constants without their own function get one that returns null for every user.
   */
  AuditAccountProperty() {
    this(user -> null);
  }

  AuditAccountProperty(final Function<IUser, @Nullable String> value) {
    this.value = value;
  }

  /**
   * @param user
   *          the user to extract the property value from
   *
   * @return the value, or {@code null} if it has none
   */
  @Nullable
  String valueOf(final IUser user) {
    return this.value.apply(user);
  }

  /**
   * Maps blank values to null.
   *
   * @param value
   *          the value to normalize
   *
   * @return null if the value is blank, else the value
   */
  static @Nullable String blankToNull(final @Nullable String value) {
    // isBlank treats null, empty and whitespace-only text as blank, so for example "  " becomes
    // null.
    return StringUtils.isBlank(value) ? null : value;
  }

  private static @Nullable String submitBox(final IUser user, final Function<ISubmitBox, @Nullable String> value) {
    final var submitBox = user.getDefaultSubmitBox();
    // Without a default submit box, both its name and its enabled flag are null. A blank name also
    // becomes null.
    return submitBox == null ? null : blankToNull(value.apply(submitBox));
  }
}
