/*
 * Reacts to a SAML login that created a new account by sending an account-created PIP event for
 * the new user and then emitting that user's tracking state. Both steps run only when PIP is
 * enabled for the instance.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountCreatedFromSamlPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.EmitUserPipTrackingStateService;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipUser;
import com.dravanix.server.event.NewUserAccountCreatedFromSamlEvent;
import com.dravanix.server.model.User;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;

@RequiredArgsConstructor
public class PipTrackNewUserAccountCreatedFromSamlService {

    private final PipClient pipClient;
    private final IConfigManager configManager;
    private final EmitUserPipTrackingStateService emitUserPipTrackingStateService;

    @EventListener(condition = "@retrievePipEnabledInformation.isPipEnabledForInstance")
    public void trackNewUserAccountCreatedFromSaml(final NewUserAccountCreatedFromSamlEvent newUserAccountCreatedFromSamlEvent) {
        // The SAML login publishes the saved server model of the new account.
        final User user = (User) newUserAccountCreatedFromSamlEvent.getUser();

        // The session and device are left empty: the account is created during the login, before
        // the browser's tracking script has given it a session.
        pipClient.trackUserAndEvent(
            PipUser.from(user, configManager),
            AccountCreatedFromSamlPipEvent.from(),
            PipSessionId.useEmptySinceDoesNotBelongToTrackedUser(),
            PipDeviceId.useEmptySinceDoesNotBelongToTrackedUser()
        );
        emitUserPipTrackingStateService.emitFor(user);
    }
}
