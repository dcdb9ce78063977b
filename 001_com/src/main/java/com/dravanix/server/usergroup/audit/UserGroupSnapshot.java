/*
 * Captures the fields of a user group that are audited (uuid, name, description, role names) as an
 * immutable record, normalized so that two captures can be compared directly. The public factory
 * reads the group, and the package-private factory applies the normalization, so every snapshot
 * goes through the same rules.
 */
package com.dravanix.server.usergroup.audit;

import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Point-in-time, audit-relevant state of a user group, used to diff the state captured <b>before</b> an edit against the state <b>after</b> it.
 *
 * <p>The type is a flat value: each role is captured by its {@code name}, the role names are held in an immutable, alphabetically sorted list,
 * and a blank description is stored as {@code null}. Two snapshots of equal groups therefore compare equal.
 *
 * @see UserGroupAudit
 */
public record UserGroupSnapshot(String uuid,
								String name,
								@Nullable String description,
								List<
										String> roles) {

	/**
	 * Snapshots the audit-relevant state of {@code group}.
	 */
	public static UserGroupSnapshot of(final IUserGroup group) {
		// Only each role's name is kept; role identity and other role attributes play no part in
		// the comparison.
		return of(group.getUuid(),
				group.getName(),
				group.getDescription(),
				group.getRoles().stream().map(IRole::getName));
	}

	/**
	 * Normalizes the raw fields into a snapshot: a blank description collapses to {@code null}, and the roles are sorted alphabetically so both
	 * sides of a diff share one deterministic representation.
	 */
	static UserGroupSnapshot of(final String uuid, final String name, @Nullable final String description, final Stream<
			String> roles) {
		// Sorting uses String's natural order, which is case-sensitive, so "Zeta" comes before
		// "alpha". Duplicate names stay in the list. The result of toList cannot be modified.
		return new UserGroupSnapshot(uuid,
				name,
				StringUtils.isBlank(description) ? null : description,
				roles.sorted().toList());
	}
}
