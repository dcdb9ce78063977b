/*
 * Decides, for one user checked against one group's settings, whether to send a cleanup reminder,
 * disable or delete the account, or leave it alone. handleCleanupForUserAndGroup runs in its own
 * new transaction. It loads the user and drops missing, non-member, system and system-managed
 * users. It then builds a configuration from the group's properties and hands it to doCleanup.
 * doCleanup tries reminding before cleanup on the same user object. Ages are measured in
 * milliseconds from a per-group check field of the user against getCurrentTime.
 */
package com.dravanix.server.manager.cleanup;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.type.AccountCleanupAction;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.notification.domain.notification.application.NotifyAboutAccountCleanupReminderService;
import com.dravanix.notification.domain.notification.application.NotifyAboutAccountCleanupService;
import com.dravanix.server.account.cleanup.AccountCleanupConfiguration;
import com.dravanix.server.account.cleanup.IAccountCleanupConfiguration;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.user.DeleteUser;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.util.DateTimeUtil;
import com.dravanix.util.SecurityUtil;

import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class AccountCleanupManager implements IAccountCleanupManager {

	private final NotifyAboutAccountCleanupReminderService notifyAboutAccountCleanupReminderService;
	private final NotifyAboutAccountCleanupService notifyAboutAccountCleanupService;
	private final IUserManager userManager;
	private final DeleteUser deleteUser;
	private final FindUserByUuid findUserByUuid;
	private final IConfigManager configManager;
	private final IDeliveryManager deliveryManager;

	/**
	 * A disabled group stops everything, while an unusable remind period only logs and still
	 * proceeds. Users kept for open deliveries get neither a reminder nor a cleanup in this run.
	 */
	private void doCleanup(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		if (!configuration.isEnabled()) {
			log.warn("Skipping cleanup for user [{}] because cleanup is not enabled in the group.", toCleanup.getUuid());
			return;
		}
		if (hasUnusableRemindPeriod(configuration)) {
			log.warn("Configured remind period ({} days) is not shorter than the cleanup period ({} days), so the reminder for user [{}] " +
					"is sent once and its day count will not match the actual cleanup date.",
					DateTimeUtil.millisToDays(configuration.getRemindTimePeriodeBeforeActionTakesPlace()), DateTimeUtil.millisToDays(configuration.getCleanupAfter()),
					toCleanup.getUuid());
		}
		if (!shouldKeepUserWithOpenDeliveries(toCleanup, configuration)) {
			executeReminding(toCleanup, configuration);
			executeCleanup(toCleanup, configuration);
		}
	}
	/**
	 * True only when reminders are on and the remind period is not strictly shorter than the
	 * cleanup period. In that case hasBeenRemindedForCurrentCycle accepts any reminder ever sent.
	 */
	private boolean hasUnusableRemindPeriod(IAccountCleanupConfiguration configuration) {
		return configuration.isSendReminder()
				&& !canRearmReminder(configuration.getCleanupAfter(), configuration.getRemindTimePeriodeBeforeActionTakesPlace());
	}

	/// Returns whether the configured remind period is strictly shorter than the cleanup period,
	/// which is required for the reminder to be tracked per cleanup cycle.
	public static boolean canRearmReminder(long cleanupAfter, long remindBeforeAction) {
		// Example: cleanupAfter of 30 days with remindBeforeAction of 30 days returns false, and
		// 29 days returns true.
		return remindBeforeAction < cleanupAfter;
	}

	private void doDelete(IUser toCleanup) {
		// Group UUIDs, not names, are joined with commas and used only for the log line.
		var groupNames = toCleanup.getGroups().stream().map(IUUIDAware::getUuid).collect(Collectors.joining(","));
		log.info("Account cleanup is deleting user [{}] (Current login: {}/Last enabled: {}). User is member in groups: {}", toCleanup.getUuid(), toCleanup.getCurrentLoginDate(),
				toCleanup.getLastEnabled(), groupNames);
		deleteUser.deleteUser(toCleanup, false);
	}

	private void doDisable(IUser toCleanup) {
		log.info("Account cleanup is is disabling user [{}]", toCleanup.getUuid());
		// A false result only logs a warning, and handleExpiredAccount still goes on to its
		// notification step.
		if (!userManager.disableAccount(toCleanup)) {
			log.warn("Disabling of user [{}] was not successful.", toCleanup.getUuid());
		}
	}

	private void executeCleanup(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		log.debug("Execute cleanup using configuration: {}", configuration);
		// With reminders on, cleanup is gated twice: the remind period must have passed since the
		// last reminder, and that reminder must belong to the current cycle. Example: cleanup
		// after 90 days, remind 14 days before, base at day 0. The window opens after day 76, and
		// a reminder on day 77 allows cleanup only after day 91, even though the 90-day period
		// ended earlier.
		if (configuration.isSendReminder()) {
			var remindTimePeriodExpired = isRemindTimePeriodExpired(toCleanup, configuration);
			var hasBeenRemindedForCurrentCycle = hasBeenRemindedForCurrentCycle(toCleanup, configuration);
			if (!remindTimePeriodExpired) {
				log.info("Skipping cleanup of user [{}] because the configured remind period is not yet expired.", toCleanup.getUuid());
				return;
			} else if (!hasBeenRemindedForCurrentCycle) {
				log.info("Skipping cleanup of user [{}] because cleanup reminder has not been sent yet.", toCleanup.getUuid());
				return;
			}
		}
		// Without reminders, only the time elapsed since the user's base timestamp matters.
		if (isPeriodExpired(toCleanup, configuration)) {
			handleExpiredAccount(toCleanup, configuration);
		}
	}

	private boolean shouldKeepUserWithOpenDeliveries(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		// Thanks to short-circuit evaluation, the delivery manager is queried only when the group
		// enables keeping such users.
		if (configuration.isKeepUsersWithOpenDeliveries() && hasActiveDeliveries(toCleanup)) {
			log.info("Skipping cleanup of user [{}] because they have active deliveries.", toCleanup.getUuid());
			return true;
		}
		return false;
	}

	private void handleExpiredAccount(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		// A value matching neither branch takes no action but can still trigger the notice below.
		var accountCleanupAction = configuration.getAccountCleanupAction();
		// Read before the action, which disables this same object: the notice goes out for an
		// account that was enabled when the cleanup reached it.
		var wasEnabled = toCleanup.isEnabled();
		if (accountCleanupAction == AccountCleanupAction.DELETE) {
			doDelete(toCleanup);
		} else if (accountCleanupAction == AccountCleanupAction.DISABLE) {
			if (!toCleanup.isEnabled()) {
				log.info("Skipping cleanup. Account [{}] already disabled", toCleanup.getUuid());
			} else {
				doDisable(toCleanup);
			}
		}
		if (configuration.isSendReminder() && wasEnabled) {
			notifyAboutAccountCleanupService.notifyAboutAccountCleanup(toCleanup, DateTimeUtil.millisToDays(configuration.getCleanupAfter()), accountCleanupAction);
		}
	}

	private void executeReminding(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		if (configuration.isSendReminder()) {
			// Outside the reminder window nothing is sent, and inside it at most one reminder per
			// cycle is sent.
			if (!isNotifyUserNeeded(toCleanup, configuration)) {
				return;
			}
			if (!hasBeenRemindedForCurrentCycle(toCleanup, configuration)) {
				// The day count sent to the user is the configured remind period, not the time
				// actually left until cleanup.
				int millisToDays = DateTimeUtil.millisToDays(configuration.getRemindTimePeriodeBeforeActionTakesPlace());
				AccountCleanupAction accountCleanupAction = configuration.getAccountCleanupAction();
				log.info("Sending reminder to user [{}] about outstanding cleanup in {} days", toCleanup.getUuid(), millisToDays);
				// The last argument tells the notification whether logging in can prevent the
				// cleanup, derived from the check field name.
				notifyAboutAccountCleanupReminderService.notifyAboutAccountCleanupReminder(
						toCleanup, millisToDays, accountCleanupAction, AccountCleanupType.isPreventableByLogin(configuration.getCheckFieldName()));
			}
		}
	}

	private IAccountCleanupConfiguration extractConfigurationFromGroup(IUserGroup group) {
		// A missing cleanup type falls back to DISABLE. The other six values are each resolved for
		// this group and passed unconverted to AccountCleanupConfiguration.
		var action = defaultAction(configManager
				.findValueOnPropertyProvider("dravanix.account.cleanup.type", group));
		var configuration = new AccountCleanupConfiguration(
				configManager.findValueOnPropertyProvider("dravanix.account.cleanup.group.enabled", group),
				action,
				configManager.findValueOnPropertyProvider("dravanix.account.cleanup.check.field.name", group),
				configManager.findValueOnPropertyProvider("dravanix.account.cleanup.action.after", group),
				configManager.findValueOnPropertyProvider("dravanix.account.cleanup.reminder.enabled", group),
				configManager.findValueOnPropertyProvider("dravanix.account.cleanup.remind.before.action", group),
				configManager.findValueOnPropertyProvider("dravanix.account.cleanup.group.keep.open", group));
		log.debug("Cleanup configuration for group [{}] is: {}", group.getUuid(), configuration);
		return configuration;
	}

	public static AccountCleanupAction defaultAction(AccountCleanupAction accountCleanupAction) {
		return accountCleanupAction != null ? accountCleanupAction : AccountCleanupAction.DISABLE;
	}

	/**
	 * A reminder counts for the current cycle if it was sent at or after the user's base
	 * timestamp. When the check field moves past it, the old reminder no longer counts and a new
	 * one becomes due. Example: a reminder at day 77 followed by a login at day 80 makes the base
	 * 80, which is greater than 77, so the result is false.
	 */
	private boolean hasBeenRemindedForCurrentCycle(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		if (!toCleanup.isCleanupReminderSent()) {
			return false;
		}
		if (hasUnusableRemindPeriod(configuration)) {
			return true;
		}
		var lastReminder = toCleanup.getLastCleanupReminderSent();
		var baseTimestamp = getFieldValueFromUser(toCleanup, configuration.getCheckFieldName());
		return lastReminder >= baseTimestamp;
	}

	/**
	 * Every period check reads time through this method, so overriding it shifts all comparisons
	 * together.
	 */
	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}

	protected boolean hasActiveDeliveries(IUser user) {
		return deliveryManager.hasActiveDeliveries(user.getUuid());
	}

	protected long getFieldValue(IUser user, String fieldName) {
		// This switch expression has no default, so it must cover every constant fromUserProperty
		// can return.
		var value = switch (AccountCleanupType.fromUserProperty(fieldName)) {
			case LAST_ENABLED -> user.getLastEnabled();
			case CREATED_DATE -> user.getCreatedDate();
			case CURRENT_LOGIN_DATE -> user.getCurrentLoginDate();
		};
		return value;
	}

	protected long getFieldValueFromUser(IUser user, String fieldName) {
		long value = getFieldValue(user, fieldName);
		// For the login and last-enabled fields, a zero value falls back to the creation date, so
		// an account that never logged in is measured from its creation. Any other field name
		// keeps its value as is.
		if (fieldName.equals("currentLoginDate") || fieldName.equals("lastEnabled")) {
			if (value == 0) {
				value = user.getCreatedDate();
			}
		}
		return value;
	}

	/**
	 * REQUIRES_NEW runs each call in its own transaction, which commits or rolls back
	 * independently of any calling transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void handleCleanupForUserAndGroup(String userUuid, IUserGroup group) {
		log.debug("Processing account cleanup for user with uuid {} because he is in group [{}]", userUuid, group.getUuid());
		var user = findUserByUuid.findUserByUuid(userUuid);
		if (user == null) {
			log.warn("Skipping cleanup for user [{}] because user is not in database", userUuid);
			return;
		}
		// Membership is checked by group name, while the log lines use the group UUID.
		var userInGroup = SecurityUtil.isUserInGroup(user, group.getName());
		if (!userInGroup) {
			log.warn(
					"Skipping cleanup for user [{}] because user is not in given group [{}]. Seems that something went wrong since this method should not have been " +
							"called.", userUuid,
					group.getUuid());
			return;
		}
		if (user.isSystemUser()) {
			log.warn("Skipping cleanup for user [{}] because user is a system user. System users cannot be cleaned up.", userUuid);
			return;
		}
		if (user.isSystemManagedUser()) {
			log.warn("Skipping cleanup for user [{}] because user is a system-managed user (e.g. IEE S/MIME, FTN forwarding sender). " +
					"System-managed users have no interactive login flow and must not be disabled or deleted by " +
					"account cleanup.", userUuid);
			return;
		}
		// The configuration is rebuilt from the group's properties on every call, so property
		// changes apply on the next run.
		var configuration = extractConfigurationFromGroup(group);
		doCleanup(user, configuration);
	}

	protected boolean isNotifyUserNeeded(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		// The reminder window begins at base + cleanupAfter - remindBefore, and a reminder is
		// needed strictly after that moment. With base day 0, 90 days and 14 days, that is after
		// day 76.
		var beginOfReminderPeriod =
				getFieldValueFromUser(toCleanup, configuration.getCheckFieldName()) + configuration.getCleanupAfter()
						- configuration.getRemindTimePeriodeBeforeActionTakesPlace();
		var currentTime = getCurrentTime();
		boolean notifyNeeded = currentTime > beginOfReminderPeriod;
		if (!notifyNeeded) {
			log.info(
					"Skipping notification of [{}] because user is not yet in the cleanup reminder period ({}/{}). (ActionType: {})",
					toCleanup.getUuid(), currentTime, beginOfReminderPeriod, configuration.getAccountCleanupAction());
		}
		return notifyNeeded;
	}

	protected boolean isPeriodExpired(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		long cleanupAfter = configuration.getCleanupAfter();
		// The comparison is strictly greater, so exactly cleanupAfter milliseconds after the base
		// is not yet expired.
		return getCurrentTime() - getFieldValueFromUser(toCleanup, configuration.getCheckFieldName()) > cleanupAfter;
	}

	private boolean isRemindTimePeriodExpired(IUser toCleanup, IAccountCleanupConfiguration configuration) {
		var lastCleanupReminderSent = toCleanup.getLastCleanupReminderSent();
		var remindTimePeriodeBeforeActionTakesPlace = configuration.getRemindTimePeriodeBeforeActionTakesPlace();
		// Measured from the last reminder rather than the check field, so cleanup comes at least
		// the remind period after a reminder.
		return getCurrentTime() > lastCleanupReminderSent + remindTimePeriodeBeforeActionTakesPlace;
	}
}
