/*
 * Resets a user's authenticator-app second factor on an administrator's request and writes two
 * audit records. The uuid must be in canonical form and a deactivated user is refused. Both audits
 * are written only after the reset succeeds, all within one transaction.
 */
package com.dravanix.server.service;

import static com.dravanix.domain.commons.model.Result.getFailure;
import static com.dravanix.domain.commons.model.Result.getSuccess;
import static com.dravanix.domain.commons.model.Result.hasFailed;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.security.AdministrativeChangeAudit;
import com.dravanix.tfa.domain.app.application.ResetUserFromAuthAppTfa;
import com.dravanix.user.domain.user.application.AuditTfaReset;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ResetTfaAuthAppService {

	private final ResetUserFromAuthAppTfa resetUserFromAuthAppTfa;
	private final AuditTfaReset auditTfaReset;
	private final FindUserByUuid findUserByUuid;

	@Transactional
	@PreAuthorize("hasAnyAuthority('ROLE_ROOT', 'ROLE_USER_ADMIN', 'ROLE_ADMIN') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
	public void resetAuthApp(String userUuid) {
		requireCanonicalUuid(userUuid);
		final IUser user = findUserByUuid.findUserByUuid(userUuid);
		// A user that cannot be found is not refused here; the reset call then decides the
		// outcome.
		if (user != null && user.isDeactivated()) {
			throw new IllegalStateException("TFA auth app cannot be reset for a deactivated user");
		}
		final var resetResult = resetUserFromAuthAppTfa.resetUser(userUuid);
		// Throwing an unchecked exception makes the transaction roll back, and no audit is written
		// for a failed reset.
		if (hasFailed(resetResult)) {
			throw new IllegalStateException(
					"TFA auth app could not be successfully reset! Cause: " + getFailure(resetResult));
		}

		AdministrativeChangeAudit.authAppReset(userUuid);
		// This audit takes the user id from the reset's success value rather than from the method
		// argument.
		auditTfaReset.authAppReset(SecutransferUserId.from(
				getSuccess(resetResult).getForUser()));
	}

	private static void requireCanonicalUuid(String userUuid) {
		final var userId = SecutransferUserId.from(userUuid);
		// Rejects a value that does not parse, or whose parsed id prints differently apart from
		// letter case.
		if (hasFailed(userId) || !getSuccess(userId).getId().toString().equalsIgnoreCase(userUuid)) {
			throw new IllegalArgumentException("User identifier must be a uuid");
		}
	}
}
