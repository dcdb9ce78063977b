/*
 * Checks the password a recipient gives for a password-protected delivery against the hash on
 * its delivery share. A match is remembered in the HTTP session (the set of delivery uuids under
 * VERIFIED_DELIVERIES_SESSION_ATTRIBUTE), which is what lets the session open the delivery.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.domain.commons.model.ValidationError;
import com.dravanix.domain.commons.model.ValidationErrorCode;
import com.dravanix.secumails.domain.delivery.model.RecipientPlaintextPassword;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class DeliveryPasswordProtectionVerificationService {

    public static final String VERIFIED_DELIVERIES_SESSION_ATTRIBUTE = "dravanix.delivery.password.verified";

    private final IDeliveryShareRepository deliveryShareRepository;
    private final PasswordEncoder passwordEncoder;

    /**
     * Right(true) when the password opens the delivery (or it has none), Right(false) when it is
     * wrong, Left for an empty or over-long password or an unknown delivery.
     */
    @Transactional(readOnly = true)
    public Either<ValidationError, Boolean> verifyPassword(String deliveryUuid, String password, HttpSession session) {
        final var plaintext = RecipientPlaintextPassword.from(password);
        if (plaintext.isLeft()) {
            return Either.left(plaintext.getLeft());
        }
        final IDeliveryShare share = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        if (share == null) {
            return Either.left(ValidationError.from(ValidationErrorCode.DOES_NOT_EXIST));
        }
        if (share.isPasswordProtected() && !passwordEncoder.matches(plaintext.get().getValue(), share.getPasswordHash())) {
            log.info("Wrong password given for delivery [{}]", deliveryUuid);
            return Either.right(false);
        }
        @SuppressWarnings("unchecked")
        Set<String> verified = (Set<String>) session.getAttribute(VERIFIED_DELIVERIES_SESSION_ATTRIBUTE);
        final Set<String> updated = verified == null ? new HashSet<>() : new HashSet<>(verified);
        updated.add(deliveryUuid);
        session.setAttribute(VERIFIED_DELIVERIES_SESSION_ATTRIBUTE, updated);
        return Either.right(true);
    }
}
