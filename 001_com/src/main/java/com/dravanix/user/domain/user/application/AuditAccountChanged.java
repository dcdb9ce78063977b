/*
 * Builds account-related audit records from account state and sends them to Audit. Callers take a
 * Snapshot of an account before a change and another after it. accountChanged then diffs the two
 * snapshots per property into AuditChanges, while the narrower methods record one fixed change or
 * a redacted marker without any snapshot. Every public recording method checks
 * Audit.isRecordingEnabled first and returns early, so nothing is built when recording is off. All
 * paths end in record, which drops empty change sets and fills in the affected-account column from
 * the target email.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.model.ITfaHolder;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.user.domain.audit.UserAuditColumn;
import com.dravanix.user.domain.audit.UserAuditEventType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Encapsulates the construction and recording of {@link
 * UserAuditEventType#ACCOUNT_CHANGED} events.
 * <p>
 * Values are captured as a {@link Snapshot} of strings before and / or after
 * the change and diffed per property.
 */
@Service
@RequiredArgsConstructor
public class AuditAccountChanged {

  /**
   * These are the properties every snapshot captures, in this order. The order carries into the
   * snapshot's LinkedHashMap and so into the order in which accountChanged hands properties to the
   * builder.
   */
  private static final List<AuditAccountProperty> PROPERTIES = List.of(
      AuditAccountProperty.EMAIL, AuditAccountProperty.FIRST_NAME, AuditAccountProperty.LAST_NAME,
      AuditAccountProperty.COMPANY, AuditAccountProperty.POSITION, AuditAccountProperty.PHONE,
      AuditAccountProperty.LANGUAGE, AuditAccountProperty.SIGNATURE, AuditAccountProperty.PIP_ENABLED,
      AuditAccountProperty.SUBMIT_BOX_NAME, AuditAccountProperty.SUBMIT_BOX_ENABLED);

  /**
   * These keys are added on top of PROPERTIES only by ofAdministeredAccount, so snapshots built
   * with of never contain them.
   */
  private static final List<AuditAccountProperty> ADMINISTERED_PROPERTIES = List.of(
      AuditAccountProperty.USERNAME, AuditAccountProperty.ENABLED,
      AuditAccountProperty.FORCE_NEW_PASSWORD, AuditAccountProperty.LDAP_USER,
      AuditAccountProperty.SAML_USER);

  private final Audit audit;

  /**
   * @return true if audit recording is enabled
   */
  public boolean isRecordingEnabled() {
    return this.audit.isRecordingEnabled();
  }

  /**
   * Records that the account changed.
   *
   * @param before
   *          the snapshot taken before the change
   * @param after
   *          the snapshot taken after the change
   * @param passwordChanged
   *          whether the password was changed as part of the change
   */
  public void accountChanged(final Snapshot before, final Snapshot after, final boolean passwordChanged) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    final var builder = AuditChanges.builder();
    // Only the keys of before are walked, so a key present only in after is never compared. For a
    // key that is missing from after, get returns null and null is passed as the new value.
    before.values().forEach((property, value) -> builder.withString(property, value, after.values().get(property)));
    // Groups are passed as lists of names. For snapshots built with of, both lists are empty.
    builder.withSet(AuditAccountProperty.GROUPS.name(), before.groups(), after.groups());
    // The password never enters a snapshot, so only a redacted marker is added, and only when the
    // caller reports a change.
    if (passwordChanged) {
      builder.withRedacted(AuditAccountProperty.PASSWORD.name());
    }
    // The target is the email from before, so a change of the email itself is filed under the old
    // address. For example, EMAIL a@x before and b@x after gives the target a@x.
    recordAccountChanged(before.values().get(AuditAccountProperty.EMAIL.name()), builder.build());
  }

  /**
   * Applies an administrative change to a user account and, if recording is
   * enabled, diffs the user before and after it.
   *
   * @param user
   *          the account the change works on (also passed to it)
   * @param passwordChanged
   *          whether the change might modify the password
   * @param change
   *          the administrative change itself
   *
   * @return the changed user as returned by the change itself
   */
  public IUser administeredAccountChanged(final IUser user, final boolean passwordChanged,
      final UnaryOperator<IUser> change) {
    // With recording off, the change still runs and only the snapshots are skipped.
    if (!this.audit.isRecordingEnabled()) {
      return change.apply(user);
    }
    // The change receives this same user object, so taking the before snapshot after apply could
    // already see changed values.
    final var before = Snapshot.ofAdministeredAccount(user, isTfaObligated(user));
    final IUser result = change.apply(user);
    // The after snapshot is built from result, which need not be the same object as user.
    accountChanged(before, Snapshot.ofAdministeredAccount(result, isTfaObligated(result)), passwordChanged);
    return result;
  }

  /**
   * Records that the account requested to change its email address.
   *
   * @param before
   *          the snapshot taken before the change
   * @param newEmail
   *          the requested email address
   */
  public void emailChangeRequested(final Snapshot before, final String newEmail) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    // This is null when before has no EMAIL key or the email was blank, because of() already maps
    // blank values to null.
    final String oldEmail = before.values().get(AuditAccountProperty.EMAIL.name());
    final var changes = AuditChanges.builder()
        .withString(AuditAccountProperty.EMAIL.name(), oldEmail, newEmail)
        .build();
    // Unlike the other methods, this records EMAIL_CHANGE_REQUESTED rather than ACCOUNT_CHANGED,
    // and it is filed under the current address.
    record(UserAuditEventType.EMAIL_CHANGE_REQUESTED, oldEmail, changes);
  }

  /**
   * Records that the email address was changed.
   *
   * @param oldEmail
   *          the email address before the change
   * @param newEmail
   *          the email address after the change
   */
  public void emailChanged(final String oldEmail, final String newEmail) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    final var changes = AuditChanges.builder()
        .withString(AuditAccountProperty.EMAIL.name(), oldEmail, newEmail)
        .build();
    recordAccountChanged(oldEmail, changes);
  }

  /**
   * Records that SecuPass was turned on or off for the account.
   *
   * @param targetEmail
   *          the email address of the affected account
   * @param before
   *          whether SecuPass was enabled before the change
   * @param after
   *          whether SecuPass is enabled after the change
   */
  public void secuPassEnabledChanged(final @Nullable String targetEmail, final boolean before, final boolean after) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    final String targetEmailNullable = targetEmail;
    // String.valueOf renders the flags as "true" or "false". Whether an unchanged pair still
    // yields an entry is up to AuditChanges.
    final var changes = AuditChanges.builder()
        .withString(AuditAccountProperty.SECUPASS_ENABLED.name(), String.valueOf(before), String.valueOf(after))
        .build();
    recordAccountChanged(targetEmailNullable, changes);
  }

  /**
   * Records that SecuPass of the account was changed.
   *
   * @param targetEmail
   *          the email address of the affected account
   */
  public void secuPassChanged(final @Nullable String targetEmail) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    recordRedacted(targetEmail, AuditAccountProperty.SECUPASS);
  }

  /**
   * Records that the password of the account was changed.
   *
   * @param user
   *          the account the password was changed for
   */
  public void passwordChanged(final IUser user) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    recordRedacted(user.getEmail(), AuditAccountProperty.PASSWORD);
  }

  /**
   * Records that the account was signed up, so it is no longer automatically
   * generated and has a password set.
   *
   * @param user
   *          the account that was signed up
   */
  public void signedUp(final IUser user) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    // Both values are fixed, so every call records AUTOMATICALLY_GENERATED going from "true" to
    // "false" whatever the user's actual state.
    final var changes = AuditChanges.builder()
        .withString(AuditAccountProperty.AUTOMATICALLY_GENERATED.name(), "true", "false")
        .withRedacted(AuditAccountProperty.PASSWORD.name())
        .build();
    recordAccountChanged(AuditAccountProperty.blankToNull(user.getEmail()), changes);
  }

  /**
   * Records that the account was activated.
   *
   * @param user
   *          the account that was activated
   */
  public void activated(final IUser user) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    // Both values are fixed: ENABLED always goes from "false" to "true".
    final var changes = AuditChanges.builder()
        .withString(AuditAccountProperty.ENABLED.name(), "false", "true")
        .build();
    recordAccountChanged(AuditAccountProperty.blankToNull(user.getEmail()), changes);
  }

  /**
   * Records that the phone number of the account was changed.
   *
   * @param user
   *          the account the phone number was changed for
   */
  public void phoneNumberChanged(final IUser user) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    // Only a redacted marker is recorded here, although snapshots carry PHONE as a plain value.
    recordRedacted(user.getEmail(), AuditAccountProperty.PHONE);
  }

  /**
   * This records a single property by name as redacted, so its value never reaches the record.
   */
  private void recordRedacted(final @Nullable String targetEmail, final AuditAccountProperty property) {
    recordAccountChanged(targetEmail, AuditChanges.builder().withRedacted(property.name()).build());
  }

  private void recordAccountChanged(final @Nullable String targetEmail, final AuditChanges changes) {
    record(UserAuditEventType.ACCOUNT_CHANGED, targetEmail, changes);
  }

  private void record(final UserAuditEventType eventType, final @Nullable String targetEmail,
      final AuditChanges changes) {
    // An empty change set produces no record at all.
    if (changes.isEmpty()) {
      return;
    }
    final var detailsBuilder = AuditDetails.builder();
    // A null, empty or whitespace-only email marks the column unavailable instead of writing a
    // blank value.
    final var email = AuditAccountProperty.blankToNull(targetEmail);
    if (email == null) {
      detailsBuilder.unavailable(UserAuditColumn.AFFECTED_ACCOUNT);
    } else {
      detailsBuilder.with(UserAuditColumn.AFFECTED_ACCOUNT, email);
    }
    this.audit.record(eventType, detailsBuilder.withChanges(changes).build());
  }

  private static boolean isTfaObligated(final IUser user) {
    // Users that do not implement ITfaHolder count as not obligated.
    return user instanceof ITfaHolder holder && holder.isTfaObligated();
  }

  private static List<String> groupNames(final IUser user) {
    final var groups = user.getGroups();
    // A null group collection becomes an empty list before it reaches the Snapshot constructor.
    return groups == null ? List.of() : groups.stream().map(IUserGroup::getName).toList();
  }

  /**
   * The relevant account properties at one point in time, captured as strings
   * so the difference between two snapshots can be derived.
   * <p>
   * A {@code null} value marks a property that had no value.
   */
  public record Snapshot(Map<String, @Nullable String> values, List<String> groups) {

    public Snapshot(final Map<String, String> values, final List<String> groups) {
      // The values are copied into a LinkedHashMap and wrapped as unmodifiable. This keeps
      // insertion order and allows the null values that mark properties without a value.
      this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
      // List.copyOf makes the group list an immutable copy, independent of the caller's list.
      this.groups = List.copyOf(groups);
    }

    /**
     * Creates a snapshot of an ordinary account.
     *
     * @param user
     *          the account the snapshot is based on
     *
     * @return the snapshot
     */
    public static Snapshot of(final IUser user) {
      // A LinkedHashMap keeps the PROPERTIES order and accepts null values.
      final Map<String, @Nullable String> values = new LinkedHashMap<>();
      PROPERTIES.forEach(property -> values.put(property.name(), property.valueOf(user)));
      // An ordinary snapshot has no groups, so diffing two of them gives an empty group
      // comparison.
      return new Snapshot(values, List.of());
    }

    /**
     * Creates a snapshot of an administered account, which therefore also holds
     * its administrative properties, the tfa obligation and the groups.
     *
     * @param user
     *          the account the snapshot is based on
     * @param tfaObligated
     *          whether the tfa authentication is obligated for the account
     *
     * @return the snapshot
     */
    public static Snapshot ofAdministeredAccount(final IUser user, final boolean tfaObligated) {
      // The map starts from the ordinary values, then appends the administered ones, with
      // TFA_OBLIGATED added last.
      final Map<String, @Nullable String> values = new LinkedHashMap<>(of(user).values());
      ADMINISTERED_PROPERTIES.forEach(property -> values.put(property.name(), property.valueOf(user)));
      // The obligation comes from the parameter, because TFA_OBLIGATED's own value function always
      // returns null.
      values.put(AuditAccountProperty.TFA_OBLIGATED.name(), String.valueOf(tfaObligated));
      return new Snapshot(values, groupNames(user));
    }
  }

}
