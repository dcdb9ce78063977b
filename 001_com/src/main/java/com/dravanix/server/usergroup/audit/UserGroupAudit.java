/*
 * Writes audit events for user-group administration through the injected Audit service: creation
 * and deletion store the group's full current state, while edits store only the fields that
 * differ. Each public callback first checks whether recording is enabled, so no snapshot or
 * details are built when auditing is off. Full-state events and diffs both go through
 * UserGroupSnapshot, so every event sees the same normalized values. The callers decide when to
 * call: changed needs a snapshot taken before the edit, and rankChanged needs the rank the group
 * held before it moved.
 */
package com.dravanix.server.usergroup.audit;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.config.audit.ConfigAuditColumn;
import com.dravanix.config.audit.ConfigAuditEventType;
import com.dravanix.model.IUserGroup;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Audit recording for user-group administration.
 *
 * <p>Every callback no-ops while {@link Audit#isRecordingEnabled() recording is disabled}.
 *
 */
@Component
@RequiredArgsConstructor
public class UserGroupAudit {

	/**
	 * The only collaborator; it both answers whether recording is enabled and persists every event
	 * built here.
	 */
	private final Audit audit;

	/**
	 * Records the creation of the given group.
	 */
	public void created(final IUserGroup group) {
		if (audit.isRecordingEnabled()) {
			record(ConfigAuditEventType.GROUP_CREATED, group);
		}
	}

	/**
	 * Records {@code GROUP_CHANGED} for every audited field that differs between {@code before} and the current state of {@code group}.
	 * {@code before} is captured by the caller <b>before</b> the edit mutates the group; {@link UserGroupSnapshot} normalizes both sides so
	 * no-op saves record nothing.
	 *
	 * <p>A change of {@code rank} is not part of this diff &mdash; it is recorded separately by {@link #rankChanged(IUserGroup, int)
	 * rankChanged()}.
	 */
	public void changed(final UserGroupSnapshot before, final IUserGroup group) {
		if (audit.isRecordingEnabled()) {
			// The after-side is snapshotted here with the same normalization as the caller's
			// before-side, so equal groups compare equal field by field.
			final UserGroupSnapshot after = UserGroupSnapshot.of(group);

			// Only name, description and roles go into the diff; uuid is the identity written into
			// the event columns, and rank has its own callback.
			final AuditChanges changes = AuditChanges.builder()
					.withString("NAME", before.name(), after.name())
					.withString("DESCRIPTION", before.description(), after.description())
					.withSet("ROLES", before.roles(), after.roles())
					.build();

			if (!changes.isEmpty()) {
				// The event is written under the new name, so a rename is listed under the name
				// the group has after the edit.
				recordChanges(after.uuid(), after.name(), changes);
			}
		}
	}

	/**
	 * Records a {@code GROUP_CHANGED} event for a rank-only change. The new position is stored as a one-based number in the audit log.
	 */
	public void rankChanged(final IUserGroup group, final int oldRank) {
		if (audit.isRecordingEnabled()) {
			// Ranks are zero-based on the group; adding one turns, for example, an old rank 0 and
			// a new rank 2 into the stored values "1" and "3".
			recordChanges(group.getUuid(),
					group.getName(),
					AuditChanges.builder()
							.withString("RANK", String.valueOf(oldRank + 1), String.valueOf(group.getRank() + 1))
							.build());
		}
	}

	/**
	 * Records the deletion of the given group.
	 */
	public void deleted(final IUserGroup group) {
		if (audit.isRecordingEnabled()) {
			record(ConfigAuditEventType.GROUP_DELETED, group);
		}
	}

	/**
	 * Shared by changed and rankChanged: both write GROUP_CHANGED with the group's uuid and name,
	 * plus only the changed fields.
	 */
	private void recordChanges(final String uuid, final String name, final AuditChanges changes) {
		audit.record(ConfigAuditEventType.GROUP_CHANGED,
				AuditDetails.builder()
						.with(ConfigAuditColumn.GROUP_UUID, uuid)
						.with(ConfigAuditColumn.GROUP_NAME, name)
						.withChanges(changes)
						.build());
	}

	private void record(final ConfigAuditEventType eventType, final IUserGroup group) {
		// The snapshot is taken at call time, so for a deletion the caller must invoke this while
		// the group object can still be read.
		audit.record(eventType,
				details(UserGroupSnapshot.of(group))
						.build());
	}

	/**
	 * Writes the current values of every audited field, used for creation and deletion events. The description is only written when present.
	 * The roles are sorted alphabetically in snapshot extraction, so the resulting audit value has a stable, deterministic representation.
	 */
	private static AuditDetails.Builder details(final UserGroupSnapshot group) {
		// Roles are written as the snapshot's sorted list, so the same set of roles always
		// produces the same stored value.
		final AuditDetails.Builder details = AuditDetails.builder()
				.with(ConfigAuditColumn.GROUP_UUID, group.uuid())
				.with(ConfigAuditColumn.GROUP_NAME, group.name())
				.with(ConfigAuditColumn.GROUP_ROLES, group.roles());

		// The snapshot has already turned a blank description into null, so this drops empty and
		// whitespace-only descriptions as well.
		if (group.description() != null) {
			details.with(ConfigAuditColumn.GROUP_DESCRIPTION, group.description());
		}

		return details;
	}
}
