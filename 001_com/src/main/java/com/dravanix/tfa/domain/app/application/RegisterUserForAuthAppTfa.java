/*
 * Starts the authenticator-app setup of a user: a new random secret replaces any earlier one, and
 * the otpauth URI to scan is returned. The registration completes with the first correct code
 * (VerifyUserTfaAuthAppCode).
 */
package com.dravanix.tfa.domain.app.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.server.model.User;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistration;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistrationRepository;
import com.dravanix.tfa.domain.app.model.AuthAppDomainErrorCode;
import com.dravanix.tfa.domain.app.model.AuthAppError;
import com.dravanix.tfa.domain.app.model.Totp;
import com.dravanix.tfa.domain.app.model.TotpQrCode;
import com.dravanix.util.CryptoUtil;

import io.vavr.control.Either;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.binary.Base32;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class RegisterUserForAuthAppTfa {

    /**
     * 160 bits, the HMAC-SHA1 output length RFC 4226 recommends as the least.
     */
    private static final int SECRET_BYTES = 20;

    private final TfaAuthAppSettings tfaAuthAppSettings;
    private final TfaAuthAppRegistrationRepository tfaAuthAppRegistrationRepository;

    /**
     * Fails with USER_NOT_FOUND before any secret is made, so an unknown uuid leaves the
     * registrations untouched.
     */
    public Either<AuthAppError, TotpQrCode> registerUser(final String userUuid) {
        User user = tfaAuthAppSettings.findUser(userUuid);
        if (user == null) {
            return Result.fail(AuthAppError.of(AuthAppDomainErrorCode.USER_NOT_FOUND, "No user with uuid " + userUuid));
        }
        // 20 random bytes are 160 bits, which Base32 turns into exactly 32 characters (160 / 5)
        // with no padding; stripping '=' matters only if SECRET_BYTES stops being a multiple of 5.
        byte[] secretBytes = new byte[SECRET_BYTES];
        CryptoUtil.getInstance().createSecureRandom().nextBytes(secretBytes);
        String secret = new Base32().encodeAsString(secretBytes).replace("=", "");

        // The new entity has registered false and the user uuid as its id, so saving it overwrites
        // an earlier row and sends an already registered user back to a pending setup until the
        // next correct code.
        tfaAuthAppRegistrationRepository.save(new TfaAuthAppRegistration(userUuid, secret, Instant.now()));
        log.info("Authenticator app registration started for user [{}]", userUuid);

        return Result.success(new TotpQrCode(otpAuthUri(secret, user.getUsername())));
    }

    private URI otpAuthUri(final String secret, final String account) {
        Totp totp = tfaAuthAppSettings.totp();
        String issuer = tfaAuthAppSettings.issuer();
        // The label is issuer:account and the issuer is repeated as a query parameter; the Base32
        // secret and the integer settings need no escaping, so only the issuer, account and
        // algorithm are encoded.
        return URI.create("otpauth://totp/" + encode(issuer) + ":" + encode(account)
                + "?secret=" + secret
                + "&issuer=" + encode(issuer)
                + "&algorithm=" + encode(totp.algorithm())
                + "&digits=" + totp.digits()
                + "&period=" + totp.periodSeconds());
    }

    /**
     * URLEncoder writes form encoding, where a space becomes '+'; swapping it for %20 keeps spaces
     * right in a URI, e.g. 'a b' gives 'a%20b', while a literal '+' was already encoded as %2B and
     * is left alone.
     */
    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
