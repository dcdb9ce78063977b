/*
 * Resets a user's SecuPass on behalf of a user admin. The string id is validated first. Then,
 * inside one transaction, the X SecuPass is reset, with a fallback to a V2 reset only when the
 * user has no X SecuPass, and a successful reset is audited. The result holds the reset X
 * SecuPass, or an empty Optional when the V2 one was reset instead. Instances are built in
 * BigBallOfMudSecuPassXConfiguration rather than by component scanning.
 */
package com.dravanix.e2ee.domain.secupass.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.e2ee.domain.secupass.model.ResetSecuPassV2;
import com.dravanix.e2ee.domain.secupass.model.ResetSecuPassX;
import com.dravanix.e2ee.domain.secupass.model.SecuPassDomainErrorCode;
import com.dravanix.e2ee.domain.secupass.model.SecuPassError;
import com.dravanix.e2ee.domain.secupass.model.SecuPassValidationError;
import com.dravanix.e2ee.domain.secupass.model.SecuPassValidationErrorCode;
import com.dravanix.e2ee.domain.secupass.model.SecuPassX;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import io.vavr.control.Either;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.support.TransactionTemplate;

@RequiredArgsConstructor
public class ResetSecuPassXService {

  private final ResetSecuPassX resetSecuPassX;
  private final ResetSecuPassV2 resetSecuPassV2;
  private final SecutransferUsers secutransferUsers;
  private final AuditAccountChanged auditAccountChanged;
  private final TransactionTemplate transactionTemplate;

  /**
   * All four conditions must hold before the body runs. The two authz checks evaluate the raw
   * userId string, so they run before the validation below.
   */
  @PreAuthorize("hasAuthority('config.group.secupass') AND hasAuthority('ROLE_USER_ADMIN') AND @authz.checkParam(#userId, 'accessSecuPassResetEnabledChecker') AND @authz.checkParam(#userId, 'accessUserPermissionChecker')")
  public Either<SecuPassError, Optional<SecuPassX>> resetSecuPasses(String userId) {
    final var secutransferUserIdResult = SecutransferUserId.from(
        userId);
    // An unparseable id fails fast without opening a transaction.
    if (Result.hasFailed(secutransferUserIdResult)) {
      return Result.fail(SecuPassValidationError.from(SecuPassValidationErrorCode.USER_ID_IS_NOT_VALID));
    }

    final SecutransferUserId validSecutransferUserId = Result.getSuccess(secutransferUserIdResult);
    // Reset and audit share the transaction, so the audit runs before commit. A runtime exception
    // thrown while recording rolls the reset back too.
    return transactionTemplate.execute(status -> {
      final var resetResult = resetSecuPasses(validSecutransferUserId);
      if (Result.hasSucceeded(resetResult)) {
        recordSecuPassDisabled(validSecutransferUserId);
      }
      return resetResult;
    });
  }

  private Either<SecuPassError, Optional<SecuPassX>> resetSecuPasses(
      SecutransferUserId validSecutransferUserId) {
    final var xResult
        = resetSecuPassX.reset(validSecutransferUserId);
    if (Result.hasSucceeded(xResult)) {
      return Result.success(Optional.of(xResult.get()));
    }
    // if user has no SecuPass X yet, try reset V2 SecuPass
    if (Result.hasFailed(xResult)
        && xResult.getLeft().getReason() == SecuPassDomainErrorCode.SECU_PASS_X_NOT_FOUND) {
      // Only SECU_PASS_X_NOT_FOUND triggers the V2 attempt. A V2 success is reported as an empty
      // Optional because there is no X SecuPass to return.
      final var v2Result
          = resetSecuPassV2.reset(validSecutransferUserId);

      if (Result.hasSucceeded(v2Result)) {
        return Result.success(Optional.empty());
      } else {
        return Result.fail(v2Result.getLeft());
      }
    }

    // Any other X failure is returned unchanged, and V2 is never touched.
    return Result.fail(xResult.getLeft());
  }

  private void recordSecuPassDisabled(final SecutransferUserId validSecutransferUserId) {
    if (!auditAccountChanged.isRecordingEnabled()) {
      return;
    }
    // If the user cannot be found, the audit entry is still written with a null email.
    final var email = secutransferUsers.findBy(validSecutransferUserId)
        .map(user -> user.getEmail().getEmail())
        .orElse(null);
    auditAccountChanged.secuPassEnabledChanged(email, true, false);
  }
}
