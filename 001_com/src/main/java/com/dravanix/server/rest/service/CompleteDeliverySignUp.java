/*
 * Finishes a sign-up that started from a delivery, inside one transaction. When
 * DeliverySignUpProofPolicy demands proof, a sign-up ticket must be spent for the token, delivery
 * UUID, address and user UUID before SignUpPendingAccount creates the account. The returned
 * SignUpSource records whether proof was checked.
 */
package com.dravanix.server.rest.service;

import com.dravanix.dto.rest.SignUpViaDeliveryREST;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProcessTickets;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProofPolicy;
import com.dravanix.server.model.User;
import com.dravanix.user.domain.user.model.SignUpSource;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CompleteDeliverySignUp {

    private final SignUpPendingAccount signUpPendingAccount;
    private final DeliverySignUpProcessTickets deliverySignUpProcessTickets;
    private final DeliverySignUpProofPolicy deliverySignUpProofPolicy;

    @Transactional
    public SignUpSource complete(User user, SignUpViaDeliveryREST signUpViaDelivery, String passwordHash, boolean releaseTfaObligation) {
        boolean proofRequired = deliverySignUpProofPolicy.isRequired();
        // A false result from spend means the ticket is invalid or already used. Throwing here
        // happens before signUp, so no account is created from such proof.
        if (proofRequired && !deliverySignUpProcessTickets.spend(
                signUpViaDelivery.getSignupToken(),
                signUpViaDelivery.getDeliveryUuid(),
                signUpViaDelivery.getAddress(),
                user.getUuid())) {
            throw new IllegalArgumentException("Delivery signup proof is invalid or already used");
        }
        signUpPendingAccount.signUp(
                user,
                signUpViaDelivery.getLanguage(),
                passwordHash,
                releaseTfaObligation
        );
        // Example: with proof required and a valid ticket the result is DELIVERY_SIGNUP; with the
        // policy off it is DELIVERY_SIGNUP_WITHOUT_PROOF.
        return proofRequired
                ? SignUpSource.DELIVERY_SIGNUP
                : SignUpSource.DELIVERY_SIGNUP_WITHOUT_PROOF;
    }
}
