/*
 * Runs account cleanup in bounded steps across runs. A queue of user-to-group entries and a resume
 * cursor are kept in AccountCleanupProgressHolder. When the queue is empty, populateMap walks the
 * groups in rank order. It queries each cleanup-enabled group for candidates past the cursor,
 * excluding users of earlier-ranked groups, until MAX_POPULATION_SIZE entries are collected or all
 * groups are scanned, with one wrap-around to the front. processMap then hands the first chunk of
 * entries to the cleanup manager one by one and removes them from the queue. Population and
 * processing share one transaction.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.type.AccountCleanupAction;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.cron.holder.AccountCleanupCursor;
import com.dravanix.server.cron.holder.AccountCleanupProgressHolder;
import com.dravanix.server.manager.cleanup.AccountCleanupManager;
import com.dravanix.server.manager.cleanup.AccountCleanupType;
import com.dravanix.server.manager.cleanup.IAccountCleanupManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.persistence.user.CleanupCandidate;
import com.dravanix.server.persistence.user.CleanupCandidateScope;
import com.dravanix.server.persistence.user.IUserCleanupRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

/**
 * A cron job that performs account cleanup tasks based on user groups. It
 * checks for groups that have account cleanup enabled and processes users based
 * on the configured criteria (e.g., last login date or creation date) and the
 * action to be taken.
 * <p>
 * Each run only handles a chunk of max. <code>dravanix.account.cleanup.chunk.size</code>
 * accounts. DravaNix collects at most a bounded <em>affected user account map</em>
 * (max. <code>MAX_POPULATION_SIZE</code> candidates) and stores it in the
 * progress holder. Every run takes a bounded chunk
 * (<code>dravanix.account.cleanup.chunk.size</code>) from this map and processes
 * it in a single transaction.
 * Processed users are removed from the map. As soon as the map is empty, the
 * next run populates it again with a bounded iteration that starts after the
 * cursor of the last queued candidate. That means, that we directly continue where we left off until we touch every affected account for cleanup.
 */
@DisallowConcurrentExecution
@Component
@Log4j2
public class GroupBasedAccountCleanupCronBean extends AbstractExecuteInOneTransactionCronBean {

	/**
	 * Bounds how many candidates a single map population collects. As soon as
	 * the affected user account map is exhausted, the next run starts the
	 * population again.
	 */
	private final static int MAX_POPULATION_SIZE = 10000;

	/**
	 * Collaborators set by the setters at the end. accountCleanupProgressHolder carries the queue
	 * and the cursor from one run to the next.
	 */
	private ISecurityManager securityManager;
	private IUserGroupManager userGroupManager;
	private IAccountCleanupManager accountCleanupManager;
	private IConfigManager configManager;
	private IUserCleanupRepository userCleanupRepository;
	private IUserGroupRepository userGroupRepository;
	private AccountCleanupProgressHolder accountCleanupProgressHolder;
	private LoadConfigService loadConfigService;

	public GroupBasedAccountCleanupCronBean() {
		super(400);
	}

	@Override
	protected int getJobTransactionDefinition() {
		return TransactionDefinition.PROPAGATION_REQUIRED;
	}

	public int getChunkSize() {
		// Read on every call, so a changed setting applies on the next run; processMap reads it
		// once and keeps that value for its whole chunk.
		return loadConfigService.loadValueIntPrimitive("dravanix.account.cleanup.chunk.size");
	}

	@Override
	public boolean isEnabled() {
		return loadConfigService.loadValueBooleanPrimitive("dravanix.account.cleanup.enabled");
	}

	@Override
	public void doExecuteInOneTransaction() {
		// This check comes before the queue is touched, so when it fails no population happens and
		// the stored cursor stays as it is.
		if (!securityManager.isAccountCleanupEnabled()) {
			log.info("Account cleanup is disabled in all groups... Skipping {}", getClass().getSimpleName());
			return;
		}

		// We first check if we should populate the cache with candidates.
		final Map<String, String> affectedUserAccountMap = accountCleanupProgressHolder.getAffectedUserAndGroupMap();
		// The map is the holder's own instance and populateMap fills it in place. Entries left
		// over from a previous run are therefore processed before any new population happens.
		if (affectedUserAccountMap.isEmpty()) {
			populateMap(affectedUserAccountMap);

			final int size = affectedUserAccountMap.size();
			// Reaching the cap means the scan stopped on a full page. The cursor now points at the
			// last queued candidate, and the next population resumes there.
			if (size >= MAX_POPULATION_SIZE) {
				log.warn("Account cleanup map reached population cap of {} entries. The next population continues after the last queued candidate in group {}.",
						MAX_POPULATION_SIZE, accountCleanupProgressHolder.getCursor().groupUuid());
			} else {
				log.info("Populated user account cleanup map with #{} entries, as it was previously empty.", size);
			}
		}

		log.info("#{} entries in user account cleanup map. Running one iteration of cleanup now, which will check a chunk of max. #{} accounts.", affectedUserAccountMap.size(), getChunkSize());

		// As the cache is now (hopefully) populated, we process a chunk of users upon the map.
		processMap(affectedUserAccountMap);
	}

	/**
	 * Entries are taken in the map's own iteration order, at most chunkSize of them. With 250
	 * entries and a chunk size of 100, 100 are handled now and 150 remain. Removal waits until the
	 * stream has ended, because removing from the map while streaming over it would break the
	 * iteration.
	 */
	protected void processMap(Map<String, String> affectedUserAccountMap) {
		final StopWatch watch = StopWatch.createStarted();

		final int beforeUserCacheSize = affectedUserAccountMap.size();

		final int chunkSize = getChunkSize();
		// The capacity is only an initial size. The set never holds more than chunkSize entries.
		final Set<String> affectedUserUuidsChecked = new HashSet<>(Math.max(beforeUserCacheSize, chunkSize));

		affectedUserAccountMap.entrySet().stream().limit(chunkSize).forEach(entry -> {
			// The value is the group UUID stored when the entry was queued, so each user is
			// handled under the group that queued it.
			final IUserGroup group = userGroupRepository.findByUuid(entry.getValue());
			handleCleanupForUserAndGroup(entry.getKey(), group);
			// The user is added even when the cleanup failed, because handleCleanupForUserAndGroup
			// logs and swallows exceptions. A failing user therefore leaves the queue and is only
			// met again by a later population.
			affectedUserUuidsChecked.add(entry.getKey());
		});

		affectedUserUuidsChecked.forEach(affectedUserAccountMap::remove);

		final int afterUserCacheSize = affectedUserAccountMap.size();

		watch.stop();

		log.info("Checked account cleanup in {}s for #{} accounts, #{} still remaining to be checked in next iterations.", watch.getTime(TimeUnit.SECONDS), (beforeUserCacheSize - afterUserCacheSize), afterUserCacheSize);
	}

	/**
	 * Picks the next users for the cleanup in a paged fashion. Persists the forwarding cursor so
	 * that the next populating iteration continues after the last candidate.
	 *
	 * @param affectedUserAccountMap where to collect. Must be empty to meet the {@link #MAX_POPULATION_SIZE} constraint.
	 */
	private void populateMap(Map<String, String> affectedUserAccountMap) {
		// The rank order decides both the scan order and which groups count as higher priority. A
		// user in several groups is therefore only considered for the earliest-ranked of them.
		final List<IUserGroup> orderedGroups = userGroupManager.findAllGroupsOrderedByRank();

		// Continue from the persisted cursor, or start from the beginning.
		AccountCleanupCursor cursor = accountCleanupProgressHolder.getCursor();
		int startIndex = startIndex(cursor, orderedGroups);
		// -1 covers a cursor whose group is gone or no longer enabled. Resetting cursor to START
		// also rules out the wrap-around below, since the scan then already starts at the front.
		if (startIndex < 0) {
			// No valid starting point anymore (e.g. group was deleted) → start over.
			cursor = AccountCleanupCursor.START;
			startIndex = 0;
		}

		// Candidates are collected here and copied into the queue only at the end. A user found
		// again during the wrap-around overwrites the same key instead of adding an entry.
		final Map<String, String> collected = new HashMap<>();
		AccountCleanupCursor resultCursor = scan(orderedGroups, startIndex, cursor, collected);

		// The scan reached the end of all groups without hitting the cap, but did not start at the beginning -> wrap around once to reach
		// cleanup candidates that appear before the original forward position.
		if (resultCursor.isStart() && !cursor.isStart() && collected.size() < MAX_POPULATION_SIZE) {
			resultCursor = scan(orderedGroups, 0, AccountCleanupCursor.START, collected);
		}

		affectedUserAccountMap.putAll(collected);
		// Stored even when nothing was collected, so a run with no candidates leaves the cursor at
		// START.
		accountCleanupProgressHolder.setCursor(resultCursor);
	}

	/**
	 * Determines at which group the next scan should start. It is the enabled group that the persisted cursor points to. In case it does not appear in
	 * the order anymore, we just start over from the beginning.
	 */
	private int startIndex(AccountCleanupCursor cursor, List<IUserGroup> orderedGroups) {
		if (cursor.isStart()) {
			return 0;
		}

		for (int i = 0; i < orderedGroups.size(); i++) {
			final IUserGroup group = orderedGroups.get(i);
			// Groups are matched by UUID only. The cursor's position within the group is applied
			// later, by scan.
			if (!cursor.groupUuid().equals(group.getUuid())) {
				continue;
			}

			// We only start at that group, if it is still enabled for cleanup.
			// Otherwise, -1 as index makes us restart from zero.
			return isCleanupEnabledForGroup(group) ? i : -1;
		}
		// The cursor's group is no longer in the ordered list.
		return -1;
	}

	/**
	 * Scans from the given start index and collects up to {@link #MAX_POPULATION_SIZE} candidates, resuming past the given cursor. Returns the cursor to
	 * persist for the next iteration, or {@link AccountCleanupCursor#START} if the scan reached the end of all groups without hitting the cap.
	 */
	private AccountCleanupCursor scan(List<IUserGroup> orderedGroups, int startIndex, AccountCleanupCursor cursor, Map<String, String> collected) {
		// Groups before the start index are excluded up front. A scan starting in the middle still
		// skips users who belong to an earlier-ranked group.
		final List<String> higherPriorityGroupUuids = new ArrayList<>();
		orderedGroups.subList(0, startIndex).forEach(group -> higherPriorityGroupUuids.add(group.getUuid()));

		for (int i = startIndex; i < orderedGroups.size(); i++) {
			final IUserGroup group = orderedGroups.get(i);
			if (isCleanupEnabledForGroup(group)) {
				// Only the start group continues from the given cursor,
				// every following group is scanned from its beginning.
				final AccountCleanupCursor groupCursor = (i == startIndex) ? cursor : AccountCleanupCursor.START;
				// remaining is at least 1 here. The scan returns as soon as a page fills the cap,
				// and populateMap only starts the second scan while below the cap.
				final int remaining = MAX_POPULATION_SIZE - collected.size();

				// List.copyOf hands the query a snapshot, because higherPriorityGroupUuids keeps
				// growing as the loop goes on.
				final List<CleanupCandidate> groupCandidates = queryCandidates(group, List.copyOf(higherPriorityGroupUuids), groupCursor, remaining);
				// The value stored is the group UUID, which processMap uses to load the group
				// again.
				groupCandidates.forEach(candidate -> collected.put(candidate.uuid(), group.getUuid()));

				// A full page means the cap is reached and the group may have
				// more candidates. Therefore, we forward the cursor for the next population iteration.
				if (groupCandidates.size() >= remaining) {
					// The page is non-empty here because remaining is at least 1. Example: with
					// 9700 collected, remaining is 300. A group returning 300 candidates fills the
					// cap, and its last candidate's timestamp and id become the cursor. A group
					// returning 120 lets the scan go on with 180 places left.
					final CleanupCandidate last = groupCandidates.getLast();
					return new AccountCleanupCursor(group.getUuid(), last.timestamp(), last.id());
				}
			}

			// Every scanned group counts as a higher priority group for the following groups,
			// whether cleanup is enabled for it or not.
			higherPriorityGroupUuids.add(group.getUuid());
		}

		// We scanned through to the end of all groups, so the next population iteration starts from the beginning.
		return AccountCleanupCursor.START;
	}

	/**
	 * Queries the cleanup candidates for the given group after the given cursor, excluding users of the given higher priority groups.
	 */
	private List<CleanupCandidate> queryCandidates(IUserGroup group, List<String> higherPriorityGroupUuids, AccountCleanupCursor criticalCursor, int size) {
		// Each group supplies its own field, age and reminder settings, so the same kind of query
		// means different cutoffs in different groups.
		final AccountCleanupType fieldType = getFieldTypeToCheck(group);
		final long cleanupAfterMs = getCleanupAfterDaysInLong(group);
		final boolean remindersEnabled = isRemindersEnabled(group);
		final long remindBeforeMs = remindersEnabled ? getReminderPeriodBeforeActionTakesPlace(group) : 0L;

		// Example: with the action after 90 days and a reminder 7 days before, the threshold is
		// now minus 83 days, so accounts are returned 7 days before the action becomes due.
		// Without reminders, remindBeforeMs is 0 and the threshold is now minus 90 days.
		final long threshold = getCurrentTime() - cleanupAfterMs + remindBeforeMs;
		final CleanupCandidateScope scope = getCandidateScope(group, remindersEnabled, cleanupAfterMs, remindBeforeMs);
		// Always page 0. Continuation comes from the cursor's timestamp and user id passed to the
		// query, not from the page number.
		final PageRequest pageable = PageRequest.of(0, size);

		// A switch expression over the enum must cover every constant, so a new AccountCleanupType
		// will not compile until a query is added here.
		List<CleanupCandidate> candidates = switch (fieldType) {
			case CURRENT_LOGIN_DATE -> userCleanupRepository.findUsersCurrentLoginDateBeforeThreshold(
					group.getUuid(), threshold, scope, higherPriorityGroupUuids, criticalCursor.timestamp(), criticalCursor.userId(), pageable);
			case LAST_ENABLED -> userCleanupRepository.findUsersLastEnabledBeforeThreshold(
					group.getUuid(), threshold, scope, higherPriorityGroupUuids, criticalCursor.timestamp(), criticalCursor.userId(), pageable);
			case CREATED_DATE -> userCleanupRepository.findUsersCreatedBeforeThreshold(
					group.getUuid(), threshold, scope, higherPriorityGroupUuids, criticalCursor.timestamp(), criticalCursor.userId(), pageable);
		};

		log.debug("Added #{} cleanup candidates for group {} (field: {})", candidates.size(), group.getUuid(), fieldType.name());
		return candidates;
	}

	/**
	 * Computes {@link CleanupCandidateScope how much an account is touched}, based on the action that is going to happen. Here the following rules
	 * apply:
	 * <ul>
	 *     <li>Any action other than <code>DISABLE</code>: all accounts are checked.</li>
	 *     <li> <code>DISABLE</code> with disabled reminder: Only enabled accounts are checked.</li>
	 *     <li> <code>DISABLE</code> with enabled reminder: enabled accounts, plus disabled accounts with a due reminder if the reminder can be re-armed
	 *     (see <code>canRearmReminder</code>), otherwise plus disabled accounts with an unsent reminder.</li>
	 * </ul>
	 *
	 * @param group                the user group.
	 * @param remindersEnabled     if reminders are enabled for that group.
	 * @param cleanupAfter         the amount of milliseconds after which an inactive user should be cleaned up.
	 * @param remindBeforeAction   the amount of milliseconds before the action takes place where a reminder e-mail is sent.
	 * @return one of {@link CleanupCandidateScope}.
	 */
	private CleanupCandidateScope getCandidateScope(IUserGroup group, boolean remindersEnabled, long cleanupAfter, long remindBeforeAction) {
		// Anything that is not an AccountCleanupAction, including a missing value, is passed on as
		// null to AccountCleanupManager.defaultAction.
		final AccountCleanupAction defaultAction = configManager.findValueOnPropertyProvider("dravanix.account.cleanup.type", group) instanceof AccountCleanupAction action
				? action
				: null;

		if (AccountCleanupManager.defaultAction(defaultAction) == AccountCleanupAction.DISABLE) {
			if (!remindersEnabled) {
				// No need to check disabled users, if the action only disables them and we do not send any notification to them.
				return CleanupCandidateScope.ENABLED;
			}

			// Decide whether currently disabled users must still be touched
			// because their reminder flag can be re-armed in this window.
			return AccountCleanupManager.canRearmReminder(cleanupAfter, remindBeforeAction)
					? CleanupCandidateScope.ENABLED_OR_DUE_REMINDER
					: CleanupCandidateScope.ENABLED_OR_UNSENT_REMINDER;
		}

		return CleanupCandidateScope.ALL;
	}

	private static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	private boolean isRemindersEnabled(IUserGroup userGroup) {
		// A missing or non-Boolean value counts as disabled.
		return configManager.findValueOnPropertyProvider("dravanix.account.cleanup.reminder.enabled", userGroup) instanceof Boolean remindProperty && remindProperty;
	}

	private long getReminderPeriodBeforeActionTakesPlace(IUserGroup userGroup) {
		// A missing or non-Long value gives 0, which leaves the threshold unchanged.
		return configManager.findValueOnPropertyProvider("dravanix.account.cleanup.remind.before.action", userGroup) instanceof Long remindBeforeAction
				? remindBeforeAction
				: 0L;
	}

	private long getCleanupAfterDaysInLong(IUserGroup userGroup) {
		// A missing or non-Long value gives 0, which makes the threshold the current time.
		return configManager.findValueOnPropertyProvider("dravanix.account.cleanup.action.after", userGroup) instanceof Long cleanupActionAfterProperty
				? cleanupActionAfterProperty
				: 0L;
	}

	private AccountCleanupType getFieldTypeToCheck(IUserGroup userGroup) {
		// A missing or non-String value falls back to the current login date field name.
		return AccountCleanupType.fromUserProperty(
				configManager.findValueOnPropertyProvider("dravanix.account.cleanup.check.field.name", userGroup) instanceof String fieldType
						? fieldType
						: "currentLoginDate");
	}

	private void handleCleanupForUserAndGroup(String userUuid, IUserGroup userGroup) {
		// Exceptions are logged per user, so one failing account does not stop the rest of the
		// chunk.
		try {
			accountCleanupManager.handleCleanupForUserAndGroup(userUuid, userGroup);
		} catch (Exception ex) {
			log.error("Error occurred during cleanup of user [{}]. Continuing with other users.", userUuid, ex);
		}
	}

	private boolean isCleanupEnabledForGroup(IUserGroup userGroup) {
		if (userGroup.isSystemManagedGroup()) {
			// System managed groups are never checked for cleanup.
			return false;
		}

		// Only an explicit Boolean true enables a group. A missing value or any other type keeps
		// the group out of the scan, though scan still adds it to the higher-priority list.
		return configManager.findValueOnPropertyProvider("dravanix.account.cleanup.group.enabled", userGroup) instanceof Boolean cleanupEnabledPropertyBoolean && cleanupEnabledPropertyBoolean;
	}

	@Autowired
	public void setSecurityManager(@Qualifier("securityManager") ISecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	@Autowired
	public void setUserGroupManager(@Qualifier("userGroupManager") IUserGroupManager userGroupManager) {
		this.userGroupManager = userGroupManager;
	}

	@Autowired
	public void setAccountCleanupManager(@Qualifier("accountCleanupManager") IAccountCleanupManager accountCleanupManager) {
		this.accountCleanupManager = accountCleanupManager;
	}

	@Autowired
	public void setAccountCleanupProgressHolder(AccountCleanupProgressHolder accountCleanupProgressHolder) {
		this.accountCleanupProgressHolder = accountCleanupProgressHolder;
	}

	@Autowired
	public void setConfigManager(@Qualifier("configManager") IConfigManager configManager) {
		this.configManager = configManager;
	}

	@Autowired
	public void setUserGroupRepository(IUserGroupRepository userGroupRepository) {
		this.userGroupRepository = userGroupRepository;
	}

	@Autowired
	public void setUserCleanupRepository(IUserCleanupRepository userCleanupRepository) {
		this.userCleanupRepository = userCleanupRepository;
	}

	@Autowired
	public void setLoadConfigService(LoadConfigService loadConfigService) {
		this.loadConfigService = loadConfigService;
	}

}
