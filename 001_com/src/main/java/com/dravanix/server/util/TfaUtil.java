/*
 * Keeps a hashed two-factor code in the HTTP session with the UUID of its user, so a code held for
 * someone else can be rejected. The remaining methods decide from user flags, group properties and
 * configuration whether two-factor login applies.
 */
package com.dravanix.server.util;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.User;
import com.dravanix.server.twofactorauthentication.TwoFactorAuthenticator;

import jakarta.servlet.http.HttpSession;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@UtilityClass
@Log4j2
public class TfaUtil {

	public static void storeTfaCode(HttpSession session, TwoFactorAuthenticator.TfaCode hashedTfaCode, String userUuid) {
		session.setAttribute("tfaCode", hashedTfaCode);
		session.setAttribute("tfaCodeOwnerUuid", userUuid);
	}

	public static boolean isTfaCodeOwnedBy(HttpSession session, String userUuid) {
		// False when no owner is stored or the stored value is not a String.
		return session.getAttribute("tfaCodeOwnerUuid") instanceof String owner && owner.equals(userUuid);
	}

	public static void clearTfaCode(HttpSession session) {
		session.removeAttribute("tfaCode");
		session.removeAttribute("tfaCodeOwnerUuid");
	}

	/**
	 * Keeps the ends and puts half the length in asterisks, one character shorter: "0123456789"
	 * becomes "01*****89". Numbers under five characters come back unchanged.
	 */
	public static @NotNull String anonymizePhoneNumber(String userPhone) {
		return StringUtils.abbreviateMiddle(userPhone, StringUtils.repeat("*", userPhone.length() / 2), userPhone.length() - 1);
	}

	/**
	 * A user covered by isUserDarObligated counts only when also automatically generated and
	 * without phone.
	 */
	public static boolean isTfaObligatedUserWithoutPhone(User user) {
		if (user == null) {
			return false;
		}
		if (isUserDarObligated(user)) {
			return user.isAutomaticallyGenerated() && StringUtils.isEmpty(user.getPhone()) && user.isTfaObligated();
		} else {
			return StringUtils.isEmpty(user.getPhone()) && user.isTfaObligated();
		}
	}

	public static boolean isTfaSmsActivatedForLoggedinUser(IConfigManager configManager) {
		return BooleanUtils.isTrue(configManager.findValueBoolean("dravanix.obligation.tfa.login"));
	}

	private static boolean isUserDarObligated(User user) {
		if (user == null) {
			return false;
		}
		// True when the user is TFA-obligated but no group has "dravanix.obligation.tfa.login" true.
		return user.isTfaObligated()
				&& BooleanUtils.isFalse(user.getGroups().stream().anyMatch(group -> group.getProperty("dravanix.obligation.tfa.login") != null
						&& (Boolean) group.getProperty("dravanix.obligation.tfa.login")));
	}

	public static boolean isTfaAuthAppActivatedForLoggedinUser(User currentUser, IConfigManager configManager) {
		Boolean isActivated = Boolean.FALSE;
		for (IUserGroup group : currentUser.getGroups()) {
			isActivated = (Boolean) configManager.findValueOnPropertyProvider("dravanix.obligation.tfa.app", group);
			if (Boolean.TRUE.equals(isActivated)) {
				// With no groups the result is false.
				return true;
			}
		}
		return BooleanUtils.isTrue(isActivated);
	}
}
