/*
 * Checks a user's authenticator-app code against the stored secret. Wrong codes are counted in the
 * failure budget; once it is spent, codes are refused unchecked. The first correct code completes a
 * pending registration. The success value is the user's uuid.
 */
package com.dravanix.tfa.domain.app.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistration;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistrationRepository;
import com.dravanix.tfa.domain.app.model.AuthAppCodeVerificationErrorCode;
import com.dravanix.tfa.domain.app.model.AuthAppDomainErrorCode;
import com.dravanix.tfa.domain.app.model.AuthAppError;

import io.vavr.control.Either;

import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class VerifyUserTfaAuthAppCode {

    private final TfaAuthAppSettings tfaAuthAppSettings;
    private final TfaAuthAppRegistrationRepository tfaAuthAppRegistrationRepository;
    private final TfaAuthAppFailureBudget tfaAuthAppFailureBudget;

    /**
     * Checks run in a fixed order: failure budget, empty code, registration, then the TOTP itself;
     * only the last one records a failure or resets the budget.
     */
    public Either<AuthAppError, String> verify(final String userUuid, final String code) {
        // Tested before the code is looked at, so while the budget is spent even a correct code is
        // refused, and nothing is compared or counted.
        if (tfaAuthAppFailureBudget.isExhausted(userUuid, tfaAuthAppSettings.maxFailures())) {
            return Result.fail(AuthAppError.of(AuthAppDomainErrorCode.TOTP_FAILURE_BUDGET_EXHAUSTED,
                    "Too many wrong authenticator codes"));
        }
        // A null or empty code fails without touching the budget.
        if (StringUtils.isEmpty(code)) {
            return Result.fail(AuthAppError.of(AuthAppCodeVerificationErrorCode.NO_TOTP_CODE_PROVIDED,
                    "No authenticator code given"));
        }
        // Both pending and completed registrations are checked, which is how the first correct
        // code can complete a setup.
        Optional<TfaAuthAppRegistration> registration = tfaAuthAppRegistrationRepository.findById(userUuid);
        if (registration.isEmpty()) {
            return Result.fail(AuthAppError.of(AuthAppDomainErrorCode.USER_NOT_REGISTERED,
                    "User " + userUuid + " has no authenticator app registration"));
        }

        // The secret is stored as Base32 without padding; decoding gives back the raw key bytes
        // the HMAC uses.
        byte[] secret = new Base32().decode(registration.get().getSecret());
        if (!tfaAuthAppSettings.totp().matches(secret, code, Instant.now())) {
            tfaAuthAppFailureBudget.recordFailure(userUuid);
            return Result.fail(AuthAppError.of(AuthAppCodeVerificationErrorCode.PROVIDED_TOTP_CODE_NOT_CORRECT,
                    "Authenticator code is not correct"));
        }

        // A correct code clears the count, so earlier wrong codes no longer bring the user toward
        // the limit.
        tfaAuthAppFailureBudget.reset(userUuid);
        // Saved only on the first correct code; later successes leave the row unchanged.
        if (!registration.get().isRegistered()) {
            registration.get().setRegistered(true);
            tfaAuthAppRegistrationRepository.save(registration.get());
            log.info("Authenticator app registration completed for user [{}]", userUuid);
        }
        return Result.success(userUuid);
    }
}
