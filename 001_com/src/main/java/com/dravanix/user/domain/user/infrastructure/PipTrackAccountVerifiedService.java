/*
 * Reacts to the verification of a new account (activation key or first password, both sent by
 * e-mail) by sending an account-verified PIP event for the user, with the session and device of
 * the verifying request. Runs only when PIP is enabled for the instance.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountVerifiedPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipUser;
import com.dravanix.server.event.NewUserAccountVerificationEvent;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;

@RequiredArgsConstructor
public class PipTrackAccountVerifiedService {

    private final PipClient pipClient;
    private final IUserRepository userRepository;
    private final IConfigManager configManager;

    @EventListener(condition = "@retrievePipEnabledInformation.isPipEnabledForInstance")
    public void trackAccountVerified(final NewUserAccountVerificationEvent newUserAccountVerificationEvent) {
        final IUser user = newUserAccountVerificationEvent.getUser();
        // load the server model when the event carries another IUser implementation
        final User serverUser = user instanceof User castUser ? castUser : (User) userRepository.findByUuid(user.getUuid());

        pipClient.trackUserAndEvent(
            PipUser.from(serverUser, configManager),
            new AccountVerifiedPipEvent(AccountVerifiedPipEvent.EMAIL),
            PipSessionId.fromRequestOrDefault(newUserAccountVerificationEvent.getRequest()),
            PipDeviceId.fromRequestOrDefault(newUserAccountVerificationEvent.getRequest())
        );
    }
}
