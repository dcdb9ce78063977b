/*
 * Spring Data JPA repository for User entities. It covers single-user lookups, flag and existence
 * checks, bulk updates, group and role queries, admin search lists and a per-user storage report.
 * Simple lookups are derived or JPQL queries, many marked for Hibernate's query cache, and several
 * return interface projections whose getters are filled from the query's column aliases. Default
 * methods choose among near-identical internal queries by whether the include-group set is empty
 * or only licensed users are wanted, and turn group sets into ID sets for the native report SQL.
 * Report queries fetch one row beyond the page, then mapAndReturnInSlice maps rows through
 * UserReportDataItemMapper and uses the extra row only to set hasNext.
 */
package com.dravanix.server.persistence.user;

import com.dravanix.model.IShareMember;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.info.UserActivityInfo;
import com.dravanix.server.manager.report.users.UserReportDataItem;
import com.dravanix.server.model.User;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.NativeQuery;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface IUserRepository extends JpaRepository<User, Long> {

	/**
	 * Interface projection filled from columns aliased firstName, lastName, username and address.
	 * Any query returning it must use exactly those aliases, because the getters are matched to
	 * the aliases by name.
	 */
	interface UserDisplayLabel {

		String getFirstName();

		String getLastName();

		String getUsername();

		String getAddress();

		/**
		 * Builds the label from the four projected fields through User.computeDisplayLabel, so no
		 * entity has to be loaded. Every query that returns this type must therefore select all
		 * four columns.
		 */
		default String displayLabel() {
			return User.computeDisplayLabel(
					getFirstName(), getLastName(), getUsername(), getAddress()
			);
		}
	}

	/**
	 * Adds the uuid, so rows of a batch lookup can be matched back to the requested users, and the
	 * user's int state.
	 */
	interface UserDisplayLabelWithUuid extends UserDisplayLabel {

		String getUuid();

		int getState();
	}

	/**
	 * Display fields plus the user's language, so a notification can be built from one projection
	 * query without loading the User entity.
	 */
	interface UserNotificationView extends UserDisplayLabel {

		String getLanguage();

		/**
		 * Falls back to the address when the username is null or empty, since StringUtils.isEmpty
		 * covers both. E.g. username "" with address A yields A, while username "jdoe" yields
		 * "jdoe" whatever the address is.
		 */
		default String username() {
			return StringUtils.isEmpty(getUsername()) ? getAddress() : getUsername();
		}
	}

	/**
	 * Notification view that carries its uuid, because the batch query returning it has no set
	 * order and may return fewer rows than uuids asked for.
	 */
	interface UserNotificationViewWithUuid extends UserNotificationView {

		String getUuid();
	}

	/**
	 * Minimal uuid and address pair, filled by findUuidAndAddressByUuidIn.
	 */
	interface UserUuidAndAddress {

		String getUuid();

		String getAddress();
	}

	/**
	 * One row of findGroupMembersByGroupUuid: the member's uuid, address and int state.
	 */
	interface GroupMemberView {

		String getUuid();

		String getAddress();

		int getState();
	}

	/**
	 * Read-only user summary shared by the four findUserData queries. Each of them selects the
	 * same nine aliases; the boolean getters map to the aliases enabled, systemUser and
	 * systemManagedUser.
	 */
	interface UserDataView {

		String getUuid();

		String getUsername();

		String getExternalId();

		String getAddress();

		String getFirstName();

		String getLastName();

		boolean isEnabled();

		boolean isSystemUser();

		boolean isSystemManagedUser();
	}

	/**
	 * Reads the session revision with the query cache switched off, so every call goes to the
	 * database instead of returning a result cached by Hibernate.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "false")
	})
	@Query("select u.sessionRevision from User u where u.uuid = :uuid")
	Optional<String> findSessionRevisionByUuid(@Param("uuid") String uuid);

	/**
	 * Same read under a pessimistic write lock. The row stays locked until the surrounding
	 * transaction ends, so concurrent callers for the same uuid run one after another. JPA
	 * requires an active transaction for a pessimistic lock.
	 */
	@Lock(LockModeType.PESSIMISTIC_WRITE)
	@Query("select u.sessionRevision from User u where u.uuid = :uuid")
	Optional<String> lockSessionRevisionByUuid(@Param("uuid") String uuid);

	/**
	 * Derived lookup by address, kept in Hibernate's query cache. Returns null when no user
	 * matches.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	IUser findByAddress(String address);

	/**
	 * Projects only the uuid, so no entity is loaded. The Optional is empty when no user has the
	 * address.
	 */
	@Query("select u.uuid from User u where u.address = :address")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<String> findUuidByAddress(@Param("address") String address);

	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	IUser findByUsername(String username);

	@Query("select u.uuid from User u where u.username = :username")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	String findUuidByUsername(String username);

	/**
	 * An empty Optional means no such user. A present false means the user exists but isLdapUser
	 * is false.
	 */
	@Query("select u.isLdapUser from User u where u.username = :username")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<Boolean> findIsLdapUserByUsername(String username);

	/**
	 * Batch lookup by address. Addresses without a user simply leave no entry, so the list can be
	 * shorter than the input, and its order is not tied to the input order.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	List<IUser> findAllByAddressIn(Collection<String> addresses);

	/**
	 * Batch form of findByUuid. Unknown uuids leave no entry in the result.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	List<IUser> findAllByUuidIn(Collection<String> uuids);

	/**
	 * Narrows the given uuids to those whose user has the given state and tfaObligated false. E.g.
	 * of three uuids, where one user is tfaObligated and one has another state, only the third
	 * uuid comes back.
	 */
	@Query("select u.uuid from User u where u.uuid in :uuids and u.state = :state and u.tfaObligated = false")
	List<String> findUuidsByUuidInAndStateAndTfaObligatedFalse(Collection<String> uuids, int state);

	/**
	 * Returns null when no user has the uuid.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	IUser findByUuid(String uuid);

	/**
	 * Clears a lock only once it has run out: the update matches when lockedUntil is set and not
	 * later than now. E.g. lockedUntil 1000 is cleared for now 1000, left for now 999, and a null
	 * lockedUntil never matches. The result is the number of rows changed. clearAutomatically
	 * empties the persistence context afterwards, so an already loaded User does not keep the old
	 * lock fields.
	 */
	@Modifying(clearAutomatically = true)
	@Query("update User u set u.lockedUntil = null, u.lockReason = null where u.uuid = :uuid and u.lockedUntil is not null and u.lockedUntil <= :now")
	int clearLockEndedBy(String uuid, long now);

	/**
	 * Compares one identifier with both username and address. If one user's username equals
	 * another user's address, two rows match, and Spring Data throws for this single-result return
	 * type.
	 */
	@Query("select u from User u where u.username = :identifier or u.address = :identifier")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	IUser findByUsernameOrAddress(String identifier);

	/**
	 * Like findByUsernameOrAddress, but the identifier may also be a uuid. Returns null when
	 * nothing matches.
	 */
	@Query("select u from User u where u.uuid = :identifier or u.username = :identifier or u.address = :identifier")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	IUser findByUuidOrUsernameOrAddress(String identifier);

	/**
	 * The three e2eEnabled lookups differ only in the key column. An empty Optional means no user
	 * has that key, which is distinct from a stored false.
	 */
	@Query("select u.e2eEnabled from User u where u.address = :address")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<Boolean> findE2eEnabledByAddress(@Param("address") String address);

	@Query("select u.e2eEnabled from User u where u.username = :username")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<Boolean> findE2eEnabledByUsername(@Param("username") String username);

	@Query("select u.e2eEnabled from User u where u.uuid = :uuid")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<Boolean> findE2eEnabledByUuid(@Param("uuid") String uuid);

	/**
	 * Cached existence check by uuid that loads no entity.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	boolean existsByUuid(String uuid);

	/**
	 * Language of the user with this address, or empty when no user has it.
	 * findLanguageByAddressIfHasLoggedIn adds a login condition to the same read.
	 */
	@Query("select u.language from User u where u.address = :address")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<String> findLanguageByAddress(@Param("address") String address);

	/**
	 * Reads only the sendEmails flag. The Optional is empty for an unknown address.
	 */
	@Query("select u.sendEmails from User u where u.address = :address")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<Boolean> findSendEmailsByAddress(@Param("address") String address);

	/**
	 * True only when a user with this username exists and is flagged systemManagedUser.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	boolean existsByUsernameAndSystemManagedUserTrue(String username);

    /**
     * JPQL exists-expression that is true when the user with this username is a system user, a
     * system-managed user or both. An unknown username also gives false.
     */
    @Query(
            value = "select exists (\n" +
                    "  select 1\n" +
                    "  from User u\n" +
                    "  where u.username = :username\n" +
                    "    and (u.systemUser = true or u.systemManagedUser = true)\n" +
                    ")\n"
    )
    @QueryHints(value = { @QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true") })
    boolean isSystemOrSystemManagedUserByUsername(@Param("username") String username);


    /**
     * The aliases must equal the UserDisplayLabel property names (firstName for getFirstName and
     * so on), since the projection is filled from them. The uuid is the filter only and is not
     * selected.
     */
    @Query("select u.firstName as firstName, u.lastName as lastName, u.username as username, u.address as address from User u where u.uuid = :uuid")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<UserDisplayLabel> findDisplayLabelByUuid(@Param("uuid") String uuid);

	/**
	 * Batch form that also selects uuid and state, so results can be mapped back to the requested
	 * uuids. Unknown uuids produce no row.
	 */
	@Query("select u.uuid as uuid, u.firstName as firstName, u.lastName as lastName, u.username as username, u.address as address, u.state as state from User u where u.uuid in :uuids")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	List<UserDisplayLabelWithUuid> findDisplayLabelsByUuidIn(@Param("uuids") Collection<String> uuids);

	/**
	 * Adds language to the display fields for building a single notification. Empty when the uuid
	 * is unknown.
	 */
	@Query("select u.firstName as firstName, u.lastName as lastName, u.username as username, u.address as address, u.language as language from User u where u.uuid = :uuid")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	Optional<UserNotificationView> findNotificationViewByUuid(@Param("uuid") String uuid);

	/**
	 * Batch notification views. Each row carries its uuid, since the list may be shorter than the
	 * input and has no set order.
	 */
	@Query("select u.uuid as uuid, u.firstName as firstName, u.lastName as lastName, u.username as username, u.address as address, u.language as language from User u where u.uuid in :uuids")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	List<UserNotificationViewWithUuid> findNotificationViewsByUuidIn(@Param("uuids") Collection<String> uuids);

	/**
	 * Uuid and address only, for batches that need neither names nor language.
	 */
	@Query("select u.uuid as uuid, u.address as address from User u where u.uuid in :uuids")
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	List<UserUuidAndAddress> findUuidAndAddressByUuidIn(@Param("uuids") Collection<String> uuids);

	/**
	 * The fetch graph names no attributes. Under JPA fetch-graph rules, unnamed attributes are
	 * treated as lazy, so the LDAP users load without eagerly joining their associations.
	 */
	@EntityGraph(attributePaths = {}, type = EntityGraph.EntityGraphType.FETCH)
	List<IUser> findAllByIsLdapUserTrue();

	/**
	 * Users whose assignedLicenseType equals the given value.
	 */
	List<IUser> findAllByAssignedLicenseType(int licenseType);

	/**
	 * Navigates the groups collection: a user is returned when any of their groups has exactly
	 * this name.
	 */
	List<IUser> findAllByGroupsNameEquals(String name);

	/**
	 * Inner join on groups, so only members of the group with this uuid come back. An unknown
	 * group uuid gives an empty list.
	 */
	@Query("select u.uuid as uuid, u.address as address, u.state as state from User u join u.groups g where g.uuid = :groupUuid")
	List<GroupMemberView> findGroupMembersByGroupUuid(@Param("groupUuid") String groupUuid);

	/**
	 * Summary by uuid without loading the entity. Empty when the uuid is unknown.
	 */
	@Query("select u.uuid as uuid, u.username as username, u.externalId as externalId, u.address as address, u.firstName as firstName," +
			" u.lastName as lastName, u.enabled as enabled, u.systemUser as systemUser, u.systemManagedUser as systemManagedUser " +
			"from User u where u.uuid = :uuid")
	Optional<UserDataView> findUserDataByUuid(@Param("uuid") String uuid);

	/**
	 * Matches the username or, for users whose username is the empty string, the address. E.g. a
	 * user with username "" and address A is found by passing A, while a user named "jdoe" is not
	 * found by their address. A user whose username is null matches neither test.
	 */
	@Query("select u.uuid as uuid, u.username as username, u.externalId as externalId, u.address as address, u.firstName as firstName," +
			" u.lastName as lastName, u.enabled as enabled, u.systemUser as systemUser, u.systemManagedUser as systemManagedUser " +
			"from User u where u.username = :username or (u.username = '' and u.address = :username)")
	Optional<UserDataView> findUserDataByUsername(@Param("username") String username);

	/**
	 * Summary by address. Empty when no user has it.
	 */
	@Query("select u.uuid as uuid, u.username as username, u.externalId as externalId, u.address as address, u.firstName as firstName," +
			" u.lastName as lastName, u.enabled as enabled, u.systemUser as systemUser, u.systemManagedUser as systemManagedUser " +
			"from User u where u.address = :address")
	Optional<UserDataView> findUserDataByAddress(@Param("address") String address);

	/**
	 * The list form allows several users with one externalId. An empty list means none matched.
	 */
	@Query("select u.uuid as uuid, u.username as username, u.externalId as externalId, u.address as address, u.firstName as firstName," +
			" u.lastName as lastName, u.enabled as enabled, u.systemUser as systemUser, u.systemManagedUser as systemManagedUser " +
			"from User u where u.externalId = :externalId")
	List<UserDataView> findUserDataByExternalId(@Param("externalId") String externalId);

	/**
	 * Writes the given revision to every user in at least one of the groups; a user in two of them
	 * is updated once. flushAutomatically writes pending entity changes first, so the bulk update
	 * does not run ahead of them. Loaded User entities are not cleared and keep the old revision
	 * until reloaded. The column written is the one findSessionRevisionByUuid and
	 * lockSessionRevisionByUuid read. Returns the number of users updated.
	 */
	@Modifying(flushAutomatically = true)
	@Query("update User u set u.sessionRevision = :revision where exists (select 1 from u.groups g where g.uuid in :groupUuids)")
	int revokeSessionsOfGroupMembers(@Param("groupUuids") Collection<String> groupUuids, @Param("revision") String revision);

	/**
	 * Counts users that have a group with exactly this name.
	 */
	long countByGroupsNameEquals(String name);

	/**
	 * Builds one GroupMemberCount per group uuid through the constructor expression. Because of
	 * the inner join, a listed group with no members gets no entry rather than a count of 0.
	 */
	@org.springframework.data.jpa.repository.Query(
			"SELECT new com.dravanix.server.persistence.user.GroupMemberCount(g.uuid, COUNT(u)) " +
			"FROM User u JOIN u.groups g " +
			"WHERE g.uuid IN :groupUuids " +
			"GROUP BY g.uuid"
	)
	List<GroupMemberCount> countMembersByGroupUuids(@org.springframework.data.repository.query.Param("groupUuids") Collection<String> groupUuids);

	/**
	 * True when at least one member of a group with this name has e2eEnabled false.
	 */
	boolean existsByGroupsNameEqualsAndE2eEnabledFalse(String name);

	/**
	 * Members of the named group whose address contains the text in any case. The Pageable limits
	 * rows, and no total count is run.
	 */
	List<IUser> findAllByGroupsNameEqualsAndAddressContainingIgnoreCase(String name, String address, Pageable pageable);


	/**
	 * Cached count returned as int, unlike the long counts elsewhere in this repository.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	int countByAssignedLicenseType(int licenseType);

	/**
	 * Cached existence checks by address and, below, by username. Neither loads an entity.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	boolean existsByAddress(String address);

	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	boolean existsByUsername(String username);

	/**
	 * Counts enabled users with exactly this license type. countByEnabledAndTrial calls it with 1.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	long countByEnabledTrueAndAssignedLicenseType(int licenseType);

	/**
	 * True when the user accepted a disclaimer of this type and hash. A null disclaimerLanguage
	 * makes the language test pass for any stored language; a non-null one must equal it. E.g. an
	 * acceptance stored for type 1, hash H and language "de" matches (1, H, null) and (1, H, "de")
	 * but not (1, H, "en").
	 */
	@Query(
			value = "select exists (\n" +
					"  select 1\n" +
					"  from User u join u.disclaimerAcceptedDescriptors d\n" +
					"  where u.username = :username\n" +
					"    and d.acceptedDisclaimerType = :disclaimerType\n" +
					"    and d.disclaimerHash = :disclaimerHash\n" +
					"    and (:disclaimerLanguage is null or d.language = :disclaimerLanguage)\n" +
					")\n"
	)
	@QueryHints(value = { @QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true") })
	boolean hasAcceptedDisclaimer(String username, int disclaimerType, String disclaimerHash, String disclaimerLanguage);

	/**
	 * True when any group of the user holds a role whose authority is in roleNames. Whether the
	 * user is enabled is not checked.
	 */
	@Query(
			value = "select exists (\n" +
					"  select 1\n" +
					"  from User u join u.groups g join g.roles r\n" +
					"  where u.uuid = :uuid\n" +
					"    and r.authority in :roleNames\n" +
					")\n"
	)
	@QueryHints(value = { @QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true") })
	boolean hasAnyRoleByUuid(@Param("uuid") String uuid, @Param("roleNames") Collection<String> roleNames);

	/**
	 * Same role test as hasAnyRoleByUuid, but a disabled user gives false even when the role is
	 * held.
	 */
	@Query(
			value = "select exists (\n" +
					"  select 1\n" +
					"  from User u join u.groups g join g.roles r\n" +
					"  where u.uuid = :uuid\n" +
					"    and u.enabled = true\n" +
					"    and r.authority in :roleNames\n" +
					")\n"
	)
	@QueryHints(value = { @QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true") })
	boolean isEnabledAndHasAnyRoleByUuid(@Param("uuid") String uuid, @Param("roleNames") Collection<String> roleNames);

	/**
	 * Uuids of users who hold the role through any group and whose address is empty or equals
	 * placeholderAddress. distinct removes repeats when the role comes from several groups. A null
	 * address passes neither test.
	 */
	@Query(
			"select distinct u.uuid\n" +
					"from User u join u.groups g join g.roles r\n" +
					"where r.authority = :roleName\n" +
					"  and (u.address = '' or u.address = :placeholderAddress)\n"
	)
	List<String> findUuidsByRoleWithBlankOrPlaceholderAddress(
			@Param("roleName") String roleName,
			@Param("placeholderAddress") String placeholderAddress
	);

	/**
	 * Select prefix with the same nine aliases as UserDataView. It ends in "from User u ", so a
	 * where clause can be appended directly.
	 */
	String USER_DATA_COLUMNS =
			"select u.uuid as uuid, u.username as username, u.externalId as externalId, u.address as address, u.firstName as firstName," +
					" u.lastName as lastName, u.enabled as enabled, u.systemUser as systemUser, u.systemManagedUser as systemManagedUser from User u ";
	/**
	 * Shared from/where clause for the admin search. Spring Data turns %:pattern% into LIKE with
	 * wildcards on both sides. firstName, lastName, description, company and position are lowered
	 * but the pattern is not, so they can match only a lowercase pattern. Username, address and
	 * phone are compared unlowered, and uuid needs an exact match. System-managed users are always
	 * excluded.
	 */
	String FROM_SEARCH_PATTERN = "from User u where " +
            "(u.username like %:pattern% or u.address  like %:pattern% or lower(u.firstName) like %:pattern% " +
            "or lower(u.lastName) like %:pattern%  or lower(u.description) like %:pattern%  or u.phone like %:pattern% " +
			"or lower(u.company)  like %:pattern% or lower(u.position) like %:pattern% " +
            "or u.uuid = :pattern) " +
			"and u.systemManagedUser = false";
	/**
	 * Fragment that requires at least one of the user's groups to be in :includedGroups. Queries
	 * using it must bind a parameter of that name and use the alias u.
	 */
	String INCLUDED_GROUPS = "(exists (select 1 from u.groups g where g in :includedGroups))";
	/**
	 * Fragment that rejects users having any group in :excludedGroups. Combined with the inclusion
	 * fragment, a user in both an excluded and an included group is rejected.
	 */
	String EXCLUDED_GROUPS = "(not exists (select 1 from u.groups g where g in :excludedGroups))";
	/**
	 * Constructor expression for UserListRow with 22 arguments. Their order and types must match a
	 * UserListRow constructor.
	 */
	String USER_LIST_ROW = "new com.dravanix.server.persistence.user.UserListRow(" +
			"u.id, u.uuid, u.username, u.address, u.firstName, u.lastName, u.phone, u.company, u.position, " +
			"u.language, u.signature, u.accountType, u.state, u.createdDate, u.forceNewPasswordDate, " +
			"u.enabled, u.e2eEnabled, u.isLdapUser, u.isSamlUser, u.sendEmails, u.pipEnabled, u.systemUser)";

	@Query(
			"select count(u.id) " + FROM_SEARCH_PATTERN + " and " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS
	)
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	int countBySearchPatternAndExcludedGroupsAndIncludedGroupsInternal(@Param("pattern") String pattern,
																	   Set<IUserGroup> excludedGroups,
																	   Set<IUserGroup> includedGroups);

    /**
     * Count without the inclusion filter. countBySearchPattern picks it when the restricted set is
     * empty.
     */
    @Query(
            "select count(u.id) " + FROM_SEARCH_PATTERN + " and " + EXCLUDED_GROUPS
    )
    @QueryHints(value = {
            @QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
    })
    int countBySearchPatternAndExcludedGroupsInternal(@Param("pattern") String pattern,
                                                      Set<IUserGroup> excludedGroups);

	/**
	 * Paged search hits without the inclusion filter. No ORDER BY is written, so row order comes
	 * only from the Pageable's sort.
	 */
	@Query(
			"select u " + FROM_SEARCH_PATTERN + " and " + EXCLUDED_GROUPS
	)
	List<IUser> findAllBySearchPatternAndExcludedGroupsInternal(@Param("pattern") String pattern,
																Set<IUserGroup> excludedGroups,
																Pageable pageable);

	/**
	 * Paged search hits that must also belong to one of includedGroups.
	 */
	@Query(
			"select u " + FROM_SEARCH_PATTERN + " and " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS
	)
	List<IUser> findAllBySearchPatternAndExcludedGroupsAndIncludedGroupsInternal(@Param("pattern") String pattern,
																				 Set<IUserGroup> excludedGroups,
																				 Set<IUserGroup> includedGroups,
																				 Pageable pageable);

	/**
	 * Report for one page of users whose address contains addressPart and who are in none of
	 * excludedGroups. page_users applies the filter, ID order and LIMIT/OFFSET first, so later
	 * CTEs aggregate only for those users. completeFiles sums non-SecuRoom, node-type 1 files in
	 * stateCompleted that are reached through the user's share memberships. authorizedUploads sums
	 * stateAuthorized tickets the user sent. inProgressUploads sums stateInProgress tickets aimed
	 * at type-3 nodes the user belongs to. Lengths of -1 are skipped, so tickets of 100, -1 and 50
	 * add up to 150.
	 */
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE share ON share.OWNER_ID = sm.ID
			    INNER JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN UPLOADTICKET ut ON ut.RECIPIENT_ID = n.ID
			    WHERE ut.STATE = :stateInProgress
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			      AND n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Global aggregate, materialized once per query. Bounded by output size
			    -- (rows where ISSECUROOMNODE = TRUE), not input size, so on tenants with no
			    -- SecuRoom usage this collapses to a near-empty index range scan. Driving it
			    -- from page_users instead would do 50+ separate IDX_NODE_CREATEDBY range
			    -- scans regardless of whether each user actually owns SecuRoom files.
			    -- Counted unconditionally — the bytes occupy storage and count toward the
			    -- system quota (findSpaceUsedInSecuRooms) regardless of whether the module
			    -- is currently licensed/enabled or the creator still belongs to a SecuRoom
			    -- group. Gating this on module state silently under-reports real usage and
			    -- diverges from the quota.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM NODE n
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllByAddressContainsAndExcludedGroupsInternalRaw(
			String addressPart, Set<Long> excludedGroups,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Runs the raw report query for the requested page and wraps the mapped rows in a Slice.
	 */
	default Slice<UserReportDataItem> findAllByAddressContainsAndExcludedGroupsInternal(
			String addressPart, Set<Long> excludedGroups,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			Pageable pageable
	) {
		// A paged request asks for one row more than the page size; e.g. page size 20 on page 3
		// gives limit 21 and offset 60. The extra row only tells mapAndReturnInSlice that another
		// page exists. An unpaged request uses Integer.MAX_VALUE with offset 0 to take every row.
		return mapAndReturnInSlice(
				pageable,
				findAllByAddressContainsAndExcludedGroupsInternalRaw(
						addressPart, excludedGroups,
						stateCompleted, stateAuthorized, stateInProgress,
						userQuotaExcludesTrashBin,
						pageable.isUnpaged() ? Integer.MAX_VALUE : pageable.getPageSize() + 1L,
						pageable.isUnpaged() ? 0 : pageable.getOffset()
				)
		);
	}

	/**
	 * Same report with one more page_users filter: the EXISTS clause keeps only users in at least
	 * one of includedGroups. In secuRooms, the two UNION ALL branches test
	 * userQuotaExcludesTrashBin against opposite values, so only one yields rows. When false,
	 * completed SecuRoom node bytes are summed per CREATEDBY uuid. When true, FILEDATABASEENTITY
	 * sizes not in state 'DELETED' are summed per page user, matched through UUID_TO_BIN of the
	 * user's uuid.
	 */
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			      AND EXISTS (
			          SELECT 1
			          FROM USERGROUP includedGroup
			          WHERE includedGroup.ID IN (:includedGroups)
			            AND includedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE share ON share.OWNER_ID = sm.ID
			    INNER JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN UPLOADTICKET ut ON ut.RECIPIENT_ID = n.ID
			    WHERE ut.STATE = :stateInProgress
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			      AND n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Global aggregate, materialized once per query. Bounded by output size
			    -- (rows where ISSECUROOMNODE = TRUE), not input size, so on tenants with no
			    -- SecuRoom usage this collapses to a near-empty index range scan. Driving it
			    -- from page_users instead would do 50+ separate IDX_NODE_CREATEDBY range
			    -- scans regardless of whether each user actually owns SecuRoom files.
			    -- Counted unconditionally — the bytes occupy storage and count toward the
			    -- system quota (findSpaceUsedInSecuRooms) regardless of whether the module
			    -- is currently licensed/enabled or the creator still belongs to a SecuRoom
			    -- group. Gating this on module state silently under-reports real usage and
			    -- diverges from the quota.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM NODE n
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllByAddressContainsAndExcludedGroupsAndIncludedGroupsInternalRaw(
			String addressPart, Set<Long> excludedGroups, Set<Long> includedGroups,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Slice wrapper for the included-groups report. Uses the same page-size-plus-one limit and
	 * offset rule as findAllByAddressContainsAndExcludedGroupsInternal.
	 */
	default Slice<UserReportDataItem> findAllByAddressContainsAndExcludedGroupsAndIncludedGroupsInternal(
			String addressPart, Set<Long> excludedGroups, Set<Long> includedGroups,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			Pageable pageable
	) {
		return mapAndReturnInSlice(
				pageable,
				findAllByAddressContainsAndExcludedGroupsAndIncludedGroupsInternalRaw(
						addressPart, excludedGroups, includedGroups,
						stateCompleted, stateAuthorized, stateInProgress,
						userQuotaExcludesTrashBin,
						pageable.isUnpaged() ? Integer.MAX_VALUE : pageable.getPageSize() + 1L,
						pageable.isUnpaged() ? 0 : pageable.getOffset()
				)
		);
	}

	/**
	 * Variant that also requires ASSIGNEDLICENSETYPE to equal licenseTypeFull. In the final
	 * select, every aggregate is LEFT JOINed and wrapped in COALESCE, so a user with no files,
	 * tickets or SecuRoom data still gets a row with 0 in those columns. userGroups is a
	 * correlated GROUP_CONCAT of the user's group names separated by ", " and is null for a user
	 * without groups. The outer ORDER BY u.ID is needed because the joins do not keep page_users'
	 * order.
	 */
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND u.ASSIGNEDLICENSETYPE = :licenseTypeFull
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE share ON share.OWNER_ID = sm.ID
			    INNER JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN UPLOADTICKET ut ON ut.RECIPIENT_ID = n.ID
			    WHERE ut.STATE = :stateInProgress
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			      AND n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Global aggregate, materialized once per query. Bounded by output size
			    -- (rows where ISSECUROOMNODE = TRUE), not input size, so on tenants with no
			    -- SecuRoom usage this collapses to a near-empty index range scan. Driving it
			    -- from page_users instead would do 50+ separate IDX_NODE_CREATEDBY range
			    -- scans regardless of whether each user actually owns SecuRoom files.
			    -- Counted unconditionally — the bytes occupy storage and count toward the
			    -- system quota (findSpaceUsedInSecuRooms) regardless of whether the module
			    -- is currently licensed/enabled or the creator still belongs to a SecuRoom
			    -- group. Gating this on module state silently under-reports real usage and
			    -- diverges from the quota.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM NODE n
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllLicensedAndAddressContainsAndExcludedGroupsInternalRaw(
			String addressPart, Set<Long> excludedGroups,
			int licenseTypeFull,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Slice wrapper for the licensed report without an inclusion filter.
	 */
	default Slice<UserReportDataItem> findAllLicensedAndAddressContainsAndExcludedGroupsInternal(
			String addressPart, Set<Long> excludedGroups,
			int licenseTypeFull,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			Pageable pageable
	) {
		// Same limit and offset rule as the other wrappers; the extra row never reaches the
		// caller.
		return mapAndReturnInSlice(
				pageable,
				findAllLicensedAndAddressContainsAndExcludedGroupsInternalRaw(
						addressPart, excludedGroups,
						licenseTypeFull,
						stateCompleted, stateAuthorized, stateInProgress,
						userQuotaExcludesTrashBin,
						pageable.isUnpaged() ? Integer.MAX_VALUE : pageable.getPageSize() + 1L,
						pageable.isUnpaged() ? 0 : pageable.getOffset()
				)
		);
	}

	/**
	 * Combines the license filter with both group filters: a row needs the address substring,
	 * ASSIGNEDLICENSETYPE equal to licenseTypeFull, no group in excludedGroups and at least one in
	 * includedGroups. Each row map uses the column aliases (username, userEmail,
	 * spaceUsedByCompleteFiles and so on) as keys, so renaming an alias changes the key handed to
	 * UserReportDataItemMapper.
	 */
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND u.ASSIGNEDLICENSETYPE = :licenseTypeFull
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			      AND EXISTS (
			          SELECT 1
			          FROM USERGROUP includedGroup
			          WHERE includedGroup.ID IN (:includedGroups)
			            AND includedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE share ON share.OWNER_ID = sm.ID
			    INNER JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN UPLOADTICKET ut ON ut.RECIPIENT_ID = n.ID
			    WHERE ut.STATE = :stateInProgress
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			      AND n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Global aggregate, materialized once per query. Bounded by output size
			    -- (rows where ISSECUROOMNODE = TRUE), not input size, so on tenants with no
			    -- SecuRoom usage this collapses to a near-empty index range scan. Driving it
			    -- from page_users instead would do 50+ separate IDX_NODE_CREATEDBY range
			    -- scans regardless of whether each user actually owns SecuRoom files.
			    -- Counted unconditionally — the bytes occupy storage and count toward the
			    -- system quota (findSpaceUsedInSecuRooms) regardless of whether the module
			    -- is currently licensed/enabled or the creator still belongs to a SecuRoom
			    -- group. Gating this on module state silently under-reports real usage and
			    -- diverges from the quota.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM NODE n
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllLicensedAndAddressContainsAndExcludedGroupsAndIncludedGroupsInternalRaw(
			String addressPart, Set<Long> excludedGroups, Set<Long> includedGroups,
			int licenseTypeFull,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Slice wrapper for the licensed report with both group filters.
	 * findAllLicensedAndAddressContains calls it when restrictedAccessOnGroups is not empty.
	 */
	default Slice<UserReportDataItem> findAllLicensedAndAddressContainsAndExcludedGroupsAndIncludedGroupsInternal(
			String addressPart, Set<Long> excludedGroups, Set<Long> includedGroups,
			int licenseTypeFull,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			Pageable pageable
	) {
		return mapAndReturnInSlice(
				pageable,
				findAllLicensedAndAddressContainsAndExcludedGroupsAndIncludedGroupsInternalRaw(
						addressPart, excludedGroups, includedGroups,
						licenseTypeFull,
						stateCompleted, stateAuthorized, stateInProgress,
						userQuotaExcludesTrashBin,
						pageable.isUnpaged() ? Integer.MAX_VALUE : pageable.getPageSize() + 1L,
						pageable.isUnpaged() ? 0 : pageable.getOffset()
				)
		);
	}

	// Page-driven variants: STRAIGHT_JOIN fixes the join order so that the
	// aggregates start from the users of the requested page.
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    STRAIGHT_JOIN NODE share ON share.OWNER_ID = sm.ID
			    STRAIGHT_JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			activeTickets AS (
			    SELECT RECIPIENT_ID, SUM(AUTHORIZEDCONTENTLENGTH) AS bytes
			    FROM UPLOADTICKET
			    WHERE STATE = :stateInProgress
			      AND AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY RECIPIENT_ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.bytes) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN activeTickets ut ON ut.RECIPIENT_ID = n.ID
			    WHERE n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Stored bytes count regardless of module licensing or current group membership.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN NODE n ON n.CREATEDBY = pu.UUID
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllByAddressContainsAndExcludedGroupsInternalPageDrivenRaw(
			String addressPart, Set<Long> excludedGroups,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Page-driven report with the included-groups filter. activeTickets sums stateInProgress
	 * tickets above -1 per RECIPIENT_ID across all of UPLOADTICKET. inProgressUploads then adds
	 * those per-recipient totals over the user's type-3 member nodes, giving the same totals as
	 * summing ticket by ticket. Unlike the older queries, secuRooms starts from page_users and
	 * joins NODE on CREATEDBY = pu.UUID, so SecuRoom bytes are summed only for users on the page.
	 */
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			      AND EXISTS (
			          SELECT 1
			          FROM USERGROUP includedGroup
			          WHERE includedGroup.ID IN (:includedGroups)
			            AND includedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    STRAIGHT_JOIN NODE share ON share.OWNER_ID = sm.ID
			    STRAIGHT_JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			activeTickets AS (
			    SELECT RECIPIENT_ID, SUM(AUTHORIZEDCONTENTLENGTH) AS bytes
			    FROM UPLOADTICKET
			    WHERE STATE = :stateInProgress
			      AND AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY RECIPIENT_ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.bytes) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN activeTickets ut ON ut.RECIPIENT_ID = n.ID
			    WHERE n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Stored bytes count regardless of module licensing or current group membership.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN NODE n ON n.CREATEDBY = pu.UUID
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllByAddressContainsAndExcludedGroupsAndIncludedGroupsInternalPageDrivenRaw(
			String addressPart, Set<Long> excludedGroups, Set<Long> includedGroups,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Page-driven report limited to ASSIGNEDLICENSETYPE equal to licenseTypeFull, with no
	 * inclusion filter. findPageDrivenUserReport uses it for licensed reports when the restricted
	 * set is empty.
	 */
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND u.ASSIGNEDLICENSETYPE = :licenseTypeFull
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    STRAIGHT_JOIN NODE share ON share.OWNER_ID = sm.ID
			    STRAIGHT_JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			activeTickets AS (
			    SELECT RECIPIENT_ID, SUM(AUTHORIZEDCONTENTLENGTH) AS bytes
			    FROM UPLOADTICKET
			    WHERE STATE = :stateInProgress
			      AND AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY RECIPIENT_ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.bytes) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN activeTickets ut ON ut.RECIPIENT_ID = n.ID
			    WHERE n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Stored bytes count regardless of module licensing or current group membership.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN NODE n ON n.CREATEDBY = pu.UUID
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllLicensedAndAddressContainsAndExcludedGroupsInternalPageDrivenRaw(
			String addressPart, Set<Long> excludedGroups,
			int licenseTypeFull,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Page-driven report with every filter: address substring, license type, no excluded group and
	 * at least one included group. Its CTEs match the other page-driven texts, so a change to one
	 * aggregate needs the same edit in all four of them, and in the four older queries where the
	 * figures are meant to agree.
	 */
	@NativeQuery(
			"""
			WITH page_users AS (
			    SELECT u.ID, u.UUID, u.USERNAME, u.ADDRESS, u.CREATEDDATE, u.CURRENTLOGINDATE,
			           u.ISLDAPUSER, u.ISSAMLUSER, u.ENABLED, u.LANGUAGE, u.COMPANY
			    FROM USER u
			    WHERE u.ADDRESS LIKE CONCAT('%', :addressPart, '%')
			      AND u.ASSIGNEDLICENSETYPE = :licenseTypeFull
			      AND NOT EXISTS (
			          SELECT 1
			          FROM USERGROUP excludedGroup
			          WHERE excludedGroup.ID IN (:excludedGroups)
			            AND excludedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			      AND EXISTS (
			          SELECT 1
			          FROM USERGROUP includedGroup
			          WHERE includedGroup.ID IN (:includedGroups)
			            AND includedGroup.ID IN (
			                SELECT ug.ID
			                FROM USER_USERGROUP uu
			                JOIN USERGROUP ug ON uu.GROUPS_ID = ug.ID
			                WHERE uu.USER_ID = u.ID
			            )
			      )
			    ORDER BY u.ID
			    LIMIT :limit OFFSET :offset
			),
			completeFiles AS (
			    SELECT pu.UUID AS userUUID,
			           SUM(fileNode.CONTENTLENGTH) AS totalContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    STRAIGHT_JOIN NODE share ON share.OWNER_ID = sm.ID
			    STRAIGHT_JOIN NODE fileNode ON fileNode.SHAREID = share.ID
			    WHERE fileNode.NODETYPE = 1
			      AND fileNode.STATE = :stateCompleted
			      AND fileNode.ISSECUROOMNODE = FALSE
			    GROUP BY pu.UUID
			),
			authorizedUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.AUTHORIZEDCONTENTLENGTH) AS totalAuthorizedContentLength
			    FROM page_users pu
			    INNER JOIN UPLOADTICKET ut ON ut.SENDER_ID = pu.ID
			    WHERE ut.STATE = :stateAuthorized
			      AND ut.AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY pu.ID
			),
			activeTickets AS (
			    SELECT RECIPIENT_ID, SUM(AUTHORIZEDCONTENTLENGTH) AS bytes
			    FROM UPLOADTICKET
			    WHERE STATE = :stateInProgress
			      AND AUTHORIZEDCONTENTLENGTH > -1
			    GROUP BY RECIPIENT_ID
			),
			inProgressUploads AS (
			    SELECT pu.ID AS userID,
			           SUM(ut.bytes) AS totalInProgressContentLength
			    FROM page_users pu
			    INNER JOIN SHAREMEMBERSHIP sm ON sm.SHAREMEMBER_ID = pu.ID
			    INNER JOIN NODE n ON n.ID = sm.NODE_ID
			    INNER JOIN activeTickets ut ON ut.RECIPIENT_ID = n.ID
			    WHERE n.NODETYPE = 3
			    GROUP BY pu.ID
			),
			secuRooms AS (
			    -- Stored bytes count regardless of module licensing or current group membership.
			    SELECT n.CREATEDBY AS userUUID,
			           SUM(n.CONTENTLENGTH) AS totalSecuRoomContentLength
			    FROM page_users pu
			    STRAIGHT_JOIN NODE n ON n.CREATEDBY = pu.UUID
			    WHERE n.STATE = :stateCompleted
			      AND n.ISSECUROOMNODE = TRUE
			      AND :userQuotaExcludesTrashBin = FALSE
			    GROUP BY n.CREATEDBY
			    UNION ALL
			    SELECT pu.UUID AS userUUID,
			           SUM(fde.SIZE) AS totalSecuRoomContentLength
			    FROM page_users pu
			    INNER JOIN FILEDATABASEENTITY fde ON fde.SHARER = UUID_TO_BIN(pu.UUID)
			    WHERE fde.STATE <> 'DELETED'
			      AND :userQuotaExcludesTrashBin = TRUE
			    GROUP BY pu.UUID
			)
			SELECT
			    u.USERNAME                                   AS username,
			    u.ADDRESS                                    AS userEmail,
			    u.CREATEDDATE                                AS createdDate,
			    u.CURRENTLOGINDATE                           AS currentLoginDate,
			    u.ISLDAPUSER                                 AS ldapUser,
			    u.ISSAMLUSER                                 AS samlUser,
			    u.ENABLED                                    AS enabled,
			    u.LANGUAGE                                   AS language,
			    COALESCE(cf.totalContentLength, 0)           AS spaceUsedByCompleteFiles,
			    COALESCE(au.totalAuthorizedContentLength, 0) AS spaceUsedByAuthorizedNotYetTransferredUploads,
			    COALESCE(ip.totalInProgressContentLength, 0) AS spaceUsedByInProgressUploads,
			    COALESCE(sr.totalSecuRoomContentLength, 0)   AS spaceUsedInSecuRooms,
			    (SELECT GROUP_CONCAT(ug.NAME SEPARATOR ', ')
			     FROM USER_USERGROUP uug
			     INNER JOIN USERGROUP ug ON ug.ID = uug.GROUPS_ID
			     WHERE uug.USER_ID = u.ID)                   AS userGroups,
			    u.COMPANY                                    AS company
			FROM page_users u
			LEFT JOIN completeFiles     cf  ON cf.userUUID = u.UUID
			LEFT JOIN authorizedUploads au  ON au.userID   = u.ID
			LEFT JOIN inProgressUploads ip  ON ip.userID   = u.ID
			LEFT JOIN secuRooms         sr  ON sr.userUUID = u.UUID
			ORDER BY u.ID
			"""
	)
	List<Map<String, Object>> findAllLicensedAndAddressContainsAndExcludedGroupsAndIncludedGroupsInternalPageDrivenRaw(
			String addressPart, Set<Long> excludedGroups, Set<Long> includedGroups,
			int licenseTypeFull,
			int stateCompleted, int stateAuthorized, int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			long limit, long offset
	);

	/**
	 * Builds the report through the page-driven native queries. Group entities become ID sets. An
	 * empty restricted set selects a query without the EXISTS clause, so it means no inclusion
	 * restriction. licensedOnly adds the license filter with 2 as licenseTypeFull. The completed,
	 * authorized and in-progress states are fixed at 3, 8 and 10 here, whereas
	 * findAllLicensedAndAddressContains takes them from its caller.
	 */
	default Slice<UserReportDataItem> findPageDrivenUserReport(
			String addressPart, Set<IUserGroup> noAccessOnGroups, Set<IUserGroup> restrictedAccessOnGroups,
			boolean licensedOnly, boolean userQuotaExcludesTrashBin, Pageable pageable
	) {
		// Only IDs reach the native SQL, where they are compared with USERGROUP.ID.
		Set<Long> excludedIds = idsOf(noAccessOnGroups);
		Set<Long> includedIds = idsOf(restrictedAccessOnGroups);
		// E.g. page 2 of size 50 gives limit 51 and offset 100.
		long limit = limitOf(pageable);
		long offset = offsetOf(pageable);

		List<Map<String, Object>> rawData;
		if (licensedOnly) {
			rawData = includedIds.isEmpty()
					? findAllLicensedAndAddressContainsAndExcludedGroupsInternalPageDrivenRaw(
							addressPart, excludedIds, 2,
							3, 8, 10,
							userQuotaExcludesTrashBin, limit, offset)
					: findAllLicensedAndAddressContainsAndExcludedGroupsAndIncludedGroupsInternalPageDrivenRaw(
							addressPart, excludedIds, includedIds, 2,
							3, 8, 10,
							userQuotaExcludesTrashBin, limit, offset);
		} else {
			rawData = includedIds.isEmpty()
					? findAllByAddressContainsAndExcludedGroupsInternalPageDrivenRaw(
							addressPart, excludedIds,
							3, 8, 10,
							userQuotaExcludesTrashBin, limit, offset)
					: findAllByAddressContainsAndExcludedGroupsAndIncludedGroupsInternalPageDrivenRaw(
							addressPart, excludedIds, includedIds,
							3, 8, 10,
							userQuotaExcludesTrashBin, limit, offset);
		}

		// Drops the extra row and turns its presence into hasNext.
		return mapAndReturnInSlice(pageable, rawData);
	}

	/**
	 * Collects getId of each group into a set, so groups sharing an id give one entry. An empty
	 * input gives an empty set.
	 */
	private static java.util.Set<Long> idsOf(Set<IUserGroup> groups) {
		return groups.stream().map(com.dravanix.model.IEntity::getId).collect(java.util.stream.Collectors.toSet());
	}

	/**
	 * Page size plus one, so the query returns a row beyond the page when one exists. Unpaged
	 * requests use Integer.MAX_VALUE.
	 */
	private static long limitOf(Pageable pageable) {
		return pageable.isUnpaged() ? Integer.MAX_VALUE : pageable.getPageSize() + 1L;
	}

	/**
	 * Offset of the page's first row, e.g. 60 for page 3 of size 20. Unpaged requests use 0.
	 */
	private static long offsetOf(Pageable pageable) {
		return pageable.isUnpaged() ? 0L : pageable.getOffset();
	}

	/**
	 * Turns raw rows into a Slice. With page size 20, 21 rows mean another page exists and only
	 * the first 20 are mapped; 20 or fewer rows give hasNext false. An unpaged request maps every
	 * row and returns a Slice without a Pageable or a next page.
	 */
	@NotNull
	private static Slice<UserReportDataItem> mapAndReturnInSlice(Pageable pageable, List<Map<String, Object>> rawData) {
		// isPaged is checked first because getPageSize on an unpaged Pageable throws.
		var hasNext = pageable.isPaged() && rawData.size() > pageable.getPageSize();
		var items = rawData.stream()
				.limit(pageable.isUnpaged() ? rawData.size() : pageable.getPageSize())
				.map(UserReportDataItemMapper::mapToUserReportDataItem)
				.toList();
		// The single-argument SliceImpl constructor yields an unpaged Slice whose hasNext is
		// false.
		if (pageable.isUnpaged()) {
			return new SliceImpl<>(items);
		}
		return new SliceImpl<>(items, pageable, hasNext);
	}

	/**
	 * Both cache modes are BYPASS, so loaded users are neither read from nor stored into the
	 * second-level cache. A listing over all users therefore does not fill that cache.
	 */
	@QueryHints({
			@QueryHint(name = "jakarta.persistence.cache.storeMode", value = "BYPASS"),
			@QueryHint(name = "jakarta.persistence.cache.retrieveMode", value = "BYPASS")
	})
	@org.springframework.data.jpa.repository.Query(
			"select u from User u where u.systemManagedUser = false and " + EXCLUDED_GROUPS
	)
	List<IUser> findAllByExcludedGroupsInternal(Set<IUserGroup> excludedGroups, Pageable pageable);

	/**
	 * Same listing limited to users in at least one included group, with the same cache bypass.
	 */
	@QueryHints({
			@QueryHint(name = "jakarta.persistence.cache.storeMode", value = "BYPASS"),
			@QueryHint(name = "jakarta.persistence.cache.retrieveMode", value = "BYPASS")
	})
	@org.springframework.data.jpa.repository.Query(
			"select u from User u where u.systemManagedUser = false and " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS
	)
	List<IUser> findAllByExcludedGroupsAndIncludedGroupsInternal(Set<IUserGroup> excludedGroups, Set<IUserGroup> includedGroups, Pageable pageable);

	/**
	 * Recipients of delivery shares created by createdBy who are tfaObligated but have a null or
	 * empty phone. distinct keeps a recipient once even when several deliveries point to them.
	 */
	@Query("select distinct delivery.recipient from DeliveryShare share\n" +
			"inner join share.deliveries as delivery\n"  +
			"where share.createdBy = :createdBy\n" +
			"and delivery.recipient.tfaObligated = true\n" +
			"and (delivery.recipient.phone is null or delivery.recipient.phone = '')\n"
	)
	List<IUser> findTfaObligatedRecipientsWithoutPhoneByCreatedBy(String createdBy);

	/**
	 * Same check limited to the share with this uuid.
	 */
	@Query("select distinct delivery.recipient from DeliveryShare share\n" +
			"inner join share.deliveries as delivery\n"  +
			"where share.uuid = :shareUuid\n" +
			"and delivery.recipient.tfaObligated = true\n" +
			"and (delivery.recipient.phone is null or delivery.recipient.phone = '')\n"
	)
	List<IUser> findTfaObligatedRecipientsWithoutPhoneByShareUuid(String shareUuid);

	/**
	 * The exists subquery returns each user once, however many of their groups hold the role.
	 */
	@Query("select user from User user where exists (select 1 from user.groups g inner join g.roles r where r.authority = :roleName)")
	List<IUser> findAllByRoleName(@Param("roleName") String roleName);

	/**
	 * Returns the username, or the address when the username is null or empty, for users holding
	 * any of the roles. distinct collapses users reached through several groups, and also two
	 * users who yield the same value.
	 */
	@Query("select distinct case when user.username is null or user.username = '' then user.address else user.username end from User user " +
			"inner join user.groups as userGroup " +
			"inner join userGroup.roles as roles where roles.authority in :roleNames")
	List<String> findAllUsernamesByRoleNameIn(@Param("roleNames") Collection<String> roleNames);

	/**
	 * Ids of enabled users with assignedLicenseType above 0 and accountType 2, oldest createdDate
	 * first. The id breaks ties, so users created at the same instant always come back in the same
	 * order.
	 */
	@Query("select u.id from User u where u.enabled = true and u.assignedLicenseType > 0 and u.accountType = 2 order by u.createdDate asc, u.id asc")
	List<Long> findAllNonFreeLicensedUserIdsSorted();

	/**
	 * Sets the license type on the given ids but skips rows that already have it, so the return
	 * value counts only real changes; e.g. ids 1, 2 and 3 with 2 already at the target give 2.
	 * clearAutomatically empties the persistence context, so loaded users do not keep the old
	 * type.
	 */
	@Modifying(clearAutomatically = true)
	@Query("update User u set u.assignedLicenseType = :licenseType where u.id in :userIds and u.assignedLicenseType <> :licenseType")
	int bulkUpdateLicenseType(@Param("licenseType") int licenseType, @Param("userIds") List<Long> userIds);

	@Query(
			"select user.address from User user " +
					"inner join user.groups userGroup " +
					"where userGroup.uuid in :userGroupUuids " +
					"and user.address like %:pattern% " +
					"group by user.address " +
					"order by user.address"
	)
	List<String> findAllUserAddressesBySearchPatternAndUserGroup(@Param("pattern") String pattern, String[] userGroupUuids, Pageable pageable);

	/**
	 * exists keeps each user once despite several matching groups. The org.hibernate.timeout hint
	 * is in seconds, so the query runs under a 2-second timeout.
	 */
	@Query(
			"select u\n" +
					"from User u\n" +
					"where exists (\n" +
					"  select 1\n" +
					"  from u.groups g\n" +
					"  where g.uuid in :userGroupUuids\n" +
					")\n" +
					"and (u.address like %:pattern%\n" +
					"     or u.username like %:pattern%)\n"
	)
	@QueryHints(value = {
			@QueryHint(name = "org.hibernate.timeout", value = "2")
	})
	List<IUser> findAllUserBySearchPatternAndUserGroup(@Param("pattern") String pattern, String[] userGroupUuids, Pageable pageable);

	/**
	 * Recipient addresses of the share with this uuid. The type() test restricts it to
	 * DeliveryShare or SecuFormShare, so other share kinds give an empty list.
	 */
	@Query(
			"select recipient.address from DeliveryShare share " +
					"left join share.deliveries as dlv " +
					"inner join dlv.recipient recipient " +
					"where share.uuid = :deliveryShareUuid " +
					"and (type(share) = DeliveryShare or type(share) = SecuFormShare)"
	)
	List<String> findAllUserAddressesByDeliveryOrSecuFormShareUuid(String deliveryShareUuid);

	/**
	 * Addresses whose address or username contains the pattern, leaving out the user named
	 * 'anonymoususer'. Grouping removes duplicates and sorts by address, so pages stay stable.
	 */
	@Query(
		"select user.address from User user " +
				"where user.username <> 'anonymoususer' " +
				"and (user.address like %:pattern% or user.username like %:pattern%) " +
				"group by user.address " +
				"order by user.address"
	)
	List<String> findAllUserAddressesBySearchPattern(@Param("pattern") String pattern, Pageable pageable);

	/**
	 * Uuids of users in the group with this uuid. Empty for an unknown group.
	 */
	@Query(
			"select user.uuid from User user " +
					"inner join user.groups as userGroups where userGroups.uuid = :userGroupUuid"
	)
	List<String> findAllUserUuidsByUserGroupUuid(String userGroupUuid);

	/**
	 * Walks from the node to its share by shareId, then to the membership flagged isOwner and its
	 * member. Returns null when the node has no owner membership.
	 */
	@Query("select shareMember from Share as share " +
			"inner join Node node on share.id = node.shareId " +
			"join share.shareMemberships as membership " +
			"inner join membership.shareMember as shareMember on membership.isOwner = true "  +
			"where node.uuid = :nodeUuid"
	)
	IShareMember findOwnerByNode(String nodeUuid);

	/**
	 * Counts enabled users whose assignedLicenseType is 1.
	 */
	default long countByEnabledAndTrial() {
		return countByEnabledTrueAndAssignedLicenseType(1);
	}

	/**
	 * Counts enabled users who are not superUser and have a group holding a role with
	 * secuRoomLicensed set. The exists subquery counts each user once.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	@Query(
			value = "select count(user.id) from User user where user.enabled = true " +
					"and user.superUser = false and exists (" +
					"select 1 from user.groups userGroup join userGroup.roles role " +
					"where role.secuRoomLicensed = true)"
	)
	int countActiveSecuRoomsLicensedUsers();

	/**
	 * Picks the search query by whether restrictedAccessOnGroups is empty. An empty set therefore
	 * means no inclusion filter, not a filter nobody passes. noAccessOnGroups always goes to the
	 * excluded-groups clause.
	 */
	default List<IUser> findAllBySearchPattern(String searchPattern, Set<IUserGroup> noAccessOnGroups, Set<IUserGroup> restrictedAccessOnGroups, Pageable pageable) {
		if (restrictedAccessOnGroups.isEmpty())
			return findAllBySearchPatternAndExcludedGroupsInternal(searchPattern, noAccessOnGroups, pageable);
		return findAllBySearchPatternAndExcludedGroupsAndIncludedGroupsInternal(searchPattern, noAccessOnGroups, restrictedAccessOnGroups, pageable);
	}

	/**
	 * Counting counterpart of findAllBySearchPattern with the same choice of query, so the list
	 * and the count agree for the same arguments.
	 */
	default int countBySearchPattern(String searchPattern, Set<IUserGroup> noAccessOnGroups, Set<IUserGroup> restrictedAccessOnGroups) {
		if (restrictedAccessOnGroups.isEmpty())
			return countBySearchPatternAndExcludedGroupsInternal(searchPattern, noAccessOnGroups);
		return countBySearchPatternAndExcludedGroupsAndIncludedGroupsInternal(searchPattern, noAccessOnGroups, restrictedAccessOnGroups);
	}

	/**
	 * Builds UserListRow objects directly in the query instead of loading User entities. It
	 * excludes system-managed users and members of excludedGroups.
	 */
	@Query(
			"select new com.dravanix.server.persistence.user.UserListRow(" +
			"u.id, u.uuid, u.username, u.address, u.firstName, u.lastName, u.phone, u.company, u.position, " +
			"u.language, u.signature, u.accountType, u.state, u.createdDate, u.forceNewPasswordDate, " +
			"u.enabled, u.e2eEnabled, u.isLdapUser, u.isSamlUser, u.sendEmails, u.pipEnabled, u.systemUser) " +
			"from User u where u.systemManagedUser = false and " + EXCLUDED_GROUPS
	)
	List<UserListRow> findAllRowsByExcludedGroupsInternal(Set<IUserGroup> excludedGroups, Pageable pageable);

	/**
	 * Same rows, also requiring membership in one of includedGroups.
	 */
	@Query(
			"select new com.dravanix.server.persistence.user.UserListRow(" +
			"u.id, u.uuid, u.username, u.address, u.firstName, u.lastName, u.phone, u.company, u.position, " +
			"u.language, u.signature, u.accountType, u.state, u.createdDate, u.forceNewPasswordDate, " +
			"u.enabled, u.e2eEnabled, u.isLdapUser, u.isSamlUser, u.sendEmails, u.pipEnabled, u.systemUser) " +
			"from User u where u.systemManagedUser = false and " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS
	)
	List<UserListRow> findAllRowsByExcludedGroupsAndIncludedGroupsInternal(Set<IUserGroup> excludedGroups, Set<IUserGroup> includedGroups, Pageable pageable);

	/**
	 * Fetches the group names of several users at once.
	 * Returns pairs of (userId, groupName).
	 */
	@org.springframework.data.jpa.repository.Query("select u.id, g.name from User u join u.groups g where u.id in :userIds")
	List<Object[]> findGroupNamesByUserIds(@org.springframework.data.repository.query.Param("userIds") Collection<Long> userIds);

	/**
	 * Fetches the role authorities of several users at once.
	 * Returns pairs of (userId, authority).
	 */
	@org.springframework.data.jpa.repository.Query("select u.id, r.authority from User u join u.groups g join g.roles r where u.id in :userIds")
	List<Object[]> findRoleAuthoritiesByUserIds(@org.springframework.data.repository.query.Param("userIds") Collection<Long> userIds);

	/**
	 * Dispatches to the row queries with the same empty-set rule as findAllBySearchPattern.
	 */
	default List<UserListRow> findAllRowsBy(Set<IUserGroup> excludedGroups, Set<IUserGroup> restrictedAccessOnGroups, Pageable pageable) {
		if (restrictedAccessOnGroups.isEmpty())
			return findAllRowsByExcludedGroupsInternal(excludedGroups, pageable);
		return findAllRowsByExcludedGroupsAndIncludedGroupsInternal(excludedGroups, restrictedAccessOnGroups, pageable);
	}

	/**
	 * Entity form of findAllRowsBy. Both queries it can pick bypass the second-level cache.
	 */
	default List<IUser> findAllBy(Set<IUserGroup> excludedGroups, Set<IUserGroup> restrictedAccessOnGroups, Pageable pageable) {
		if (restrictedAccessOnGroups.isEmpty())
			return findAllByExcludedGroupsInternal(excludedGroups, pageable);
		return findAllByExcludedGroupsAndIncludedGroupsInternal(excludedGroups, restrictedAccessOnGroups, pageable);
	}

	/**
	 * Maps the group sets to ID sets and runs the older report queries, with fixed state values 3,
	 * 8 and 10 and no license filter.
	 */
	default Slice<UserReportDataItem> findAllByAddressContains(
			String addressPart,
			Set<IUserGroup> noAccessOnGroups,
			Set<IUserGroup> restrictedAccessOnGroups,
			boolean userQuotaExcludesTrashBin,
			Pageable pageable
	) {
		var noAccess = noAccessOnGroups.stream().map(IUserGroup::getId).collect(java.util.stream.Collectors.toSet());
		var restricted = restrictedAccessOnGroups.stream().map(IUserGroup::getId).collect(java.util.stream.Collectors.toSet());

		// An empty restricted set runs the query without the EXISTS clause, so it means no
		// inclusion restriction.
		if (restrictedAccessOnGroups.isEmpty()) {
			return findAllByAddressContainsAndExcludedGroupsInternal(
					addressPart, noAccess,
					3, 8, 10,
					userQuotaExcludesTrashBin,
					pageable
			);
		}

		return findAllByAddressContainsAndExcludedGroupsAndIncludedGroupsInternal(
				addressPart, noAccess, restricted,
				3, 8, 10,
				userQuotaExcludesTrashBin,
				pageable
		);
	}

	/**
	 * Licensed form of findAllByAddressContains. Here the license type and the three state values
	 * come from the caller instead of being fixed.
	 */
	default Slice<UserReportDataItem> findAllLicensedAndAddressContains(
			String addressPart,
			Set<IUserGroup> noAccessOnGroups,
			Set<IUserGroup> restrictedAccessOnGroups,
			int licenseTypeFull,
			int stateCompleted,
			int stateAuthorized,
			int stateInProgress,
			boolean userQuotaExcludesTrashBin,
			Pageable pageable
	) {
		var noAccess = noAccessOnGroups.stream().map(IUserGroup::getId).collect(java.util.stream.Collectors.toSet());
		var restricted = restrictedAccessOnGroups.stream().map(IUserGroup::getId).collect(java.util.stream.Collectors.toSet());

		if (restrictedAccessOnGroups.isEmpty()) {
			return findAllLicensedAndAddressContainsAndExcludedGroupsInternal(
					addressPart, noAccess,
					licenseTypeFull,
					stateCompleted, stateAuthorized, stateInProgress,
					userQuotaExcludesTrashBin,
					pageable
			);
		}

		return findAllLicensedAndAddressContainsAndExcludedGroupsAndIncludedGroupsInternal(
				addressPart, noAccess, restricted,
				licenseTypeFull,
				stateCompleted, stateAuthorized, stateInProgress,
				userQuotaExcludesTrashBin,
				pageable
		);
	}

	/**
	 * Cached check that a user with this address exists and has pipEnabled set.
	 */
	@QueryHints(value = {
			@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	boolean existsByAddressAndPipEnabledTrue(String address);

    /**
     * Returns a language only for users with currentLoginDate above 0. Such a user with a value of
     * 0 or less, or an unknown address, gives an empty Optional.
     */
    @Query("select u.language from User u where u.address = :address and u.currentLoginDate > 0")
	@QueryHints(value = { @QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true") })
    Optional<String> findLanguageByAddressIfHasLoggedIn(String address);

	/**
	 * True when the user with this address is flagged automaticallyGenerated.
	 */
	@QueryHints(value = {
		@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	boolean existsByAddressAndAutomaticallyGeneratedTrue(String address);

	/**
	 * Conditional update that works as a one-time claim. It flips automaticallyGenerated from true
	 * to false and returns 1; a repeat call, or a user whose flag is already false, returns 0, so
	 * the caller can tell whether this call made the change. Pending changes are flushed first,
	 * and the context is cleared afterwards so loaded users do not keep the old flag.
	 */
	@Modifying(flushAutomatically = true, clearAutomatically = true)
	@Query("update User u set u.automaticallyGenerated = false where u.uuid = :uuid and u.automaticallyGenerated = true")
	int claimPendingAccount(@Param("uuid") String uuid);

	/**
	 * Uuid counterpart of existsByAddressAndPipEnabledTrue.
	 */
	@QueryHints(value = {
		@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true")
	})
	boolean existsByUuidAndPipEnabledTrue(String uuid);

	/**
	 * Builds one UserActivityInfo per user with two correlated subqueries: the latest commitDate
	 * among download tickets the user received, and among upload tickets the user sent. Each is
	 * null when there are none. order by user.id keeps paging stable, and as a Slice result Spring
	 * Data reads one row beyond the page to know whether another follows.
	 */
	@Query("""
			select new
			com.dravanix.server.info.UserActivityInfo(user.address, user.username,
			user.assignedLicenseType, user.createdDate, user.lastLogin, user.currentLoginDate,
			user.enabled, user.e2eEnabled,
			(select MAX(dticket.commitDate) from DownloadTicket dticket where dticket.recipient = user),
			(select MAX(uticket.commitDate) from UploadTicket uticket where uticket.sender = user),
			user.company, user.position) from User user order by user.id
			""")
	Slice<UserActivityInfo> getUserInfoReportData(Pageable pageable);
}
