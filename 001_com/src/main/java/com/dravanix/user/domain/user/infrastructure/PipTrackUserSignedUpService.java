/*
 * Reacts to a completed sign-up by sending an account-created PIP event for the user, with the
 * sign-up's source as the referrer. The sign-up happens in the user's own browser, so the event
 * carries the session and device of the current request. Runs only when PIP is enabled for the
 * instance.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.UserSignedUpPipEvent;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecuTransferUserSignedUp;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;

@RequiredArgsConstructor
public class PipTrackUserSignedUpService {

    private final IUserRepository userRepository;
    private final PipClient pipClient;
    private final IConfigManager configManager;
    private final HttpServletRequest request;

    @EventListener(condition = "@retrievePipEnabledInformation.isPipEnabledForInstance")
    public void trackUserSignedUp(final SecuTransferUserSignedUp secuTransferUserSignedUp) {
        // The repository's trigger has reloaded the stored account before publishing, so it exists.
        final User user = (User) userRepository.findByUuid(secuTransferUserSignedUp.getSecutransferUserId().toString());
        final PipUser pipUser = PipUser.from(user, configManager);

        pipClient.trackUserAndEvent(
            pipUser,
            new UserSignedUpPipEvent(pipUser.getAccountType(), secuTransferUserSignedUp.getSignUpSource()),
            PipSessionId.fromRequestOrDefault(request),
            PipDeviceId.fromRequestOrDefault(request)
        );
    }
}
