/*
 * Reacts to a sign-up request by sending an account-created PIP event for the new user and then
 * emitting that user's tracking state. Both steps run only when PIP is enabled for the instance.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountCreatedFromSignupPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.EmitUserPipTrackingStateService;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipUser;
import com.dravanix.server.event.SignUpRequestedEvent;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;

@RequiredArgsConstructor
public class PipTrackNewUserAccountCreatedFromSignupService {

    private final PipClient pipClient;
    private final IUserRepository userRepository;
    private final IConfigManager configManager;
    private final EmitUserPipTrackingStateService emitUserPipTrackingStateService;

    /**
     * The SpEL condition reads isPipEnabledForInstance from the bean named
     * retrievePipEnabledInformation for each event. When it is false, the method is not invoked at
     * all.
     */
    @EventListener(condition = "@retrievePipEnabledInformation.isPipEnabledForInstance")
    public void trackNewUserAccountCreatedFromSignup(SignUpRequestedEvent signUpRequestedEvent) {
        final IUser user = signUpRequestedEvent.getUser();
        User serverUser;
        // load the server model when the event carries another IUser implementation
        if (user instanceof User castUser) {
            serverUser = castUser;
        } else {
            // For any other IUser implementation, the user is reloaded by uuid and cast to the
            // server model. This relies on the repository returning a User.
            serverUser = (User) userRepository.findByUuid(user.getUuid());
        }

        // The session and device ids are left empty because the sign-up is not done in the tracked
        // user's own session.
        pipClient.trackUserAndEvent(
            PipUser.from(serverUser, configManager),
            AccountCreatedFromSignupPipEvent.from(),
            PipSessionId.useEmptySinceDoesNotBelongToTrackedUser(),
            PipDeviceId.useEmptySinceDoesNotBelongToTrackedUser()
        );
        // Runs only after trackUserAndEvent has returned, and uses the same resolved serverUser.
        emitUserPipTrackingStateService.emitFor(serverUser);
    }

}
