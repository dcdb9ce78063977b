/*
 * Checks a sign-up-via-delivery request. Only a SignUpViaDeliveryRESTWrapper carrying a command
 * can pass. It is granted when the proof policy says no proof is required. Otherwise the ticket
 * store must accept the sign-up token, delivery UUID and address together. The logged-in user is
 * never read here, but the base still requires a non-null user and argument.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.SignUpViaDeliveryRESTWrapper;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProcessTickets;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProofPolicy;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Component
@Log4j2
@RequiredArgsConstructor
public class DeliverySignUpProofPermissionChecker extends BasePermissionChecker {

    private final DeliverySignUpProcessTickets deliverySignUpProcessTickets;
    private final DeliverySignUpProofPolicy deliverySignUpProofPolicy;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        if (argument instanceof SignUpViaDeliveryRESTWrapper wrapper) {
            var command = wrapper.getCommand();
            if (command == null) {
                return false;
            }
            // Short-circuit: when proof is not required, the tickets are not consulted.
            return !deliverySignUpProofPolicy.isRequired()
                    || deliverySignUpProcessTickets.isValid(command.getSignupToken(), command.getDeliveryUuid(), command.getAddress());
        }

        // Any other argument type is denied, with only a debug message.
        log.debug("Delivery signup proof can't be checked for argument type '{}'",
                (argument == null) ? null : argument.getClass().getName());

        return false;
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        // With null here, getUuid returns null and denial logs show the argType as N/A.
        return null;
    }
}
