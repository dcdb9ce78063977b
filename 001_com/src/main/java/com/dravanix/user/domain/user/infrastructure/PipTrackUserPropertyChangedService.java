/*
 * Reacts to a user switching PIP on in their own settings by telling the PIP server that tracking
 * has started for them, with the session and device of the current request. Switching it off
 * sends nothing, as nothing is sent for a user whose PIP is off. Runs only when PIP is enabled for
 * the instance.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.UserTrackingStartedPipEvent;
import com.dravanix.server.event.UserPropertyChangedEvent;
import com.dravanix.server.model.User;
import com.dravanix.server.model.User_;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;

@RequiredArgsConstructor
public class PipTrackUserPropertyChangedService {

    private final PipClient pipClient;
    private final IUserRepository userRepository;
    private final IConfigManager configManager;
    private final HttpServletRequest request;

    @EventListener(condition = "@retrievePipEnabledInformation.isPipEnabledForInstance")
    public void trackUserPropertyChanged(final UserPropertyChangedEvent userPropertyChangedEvent) {
        if (!User_.PIP_ENABLED.equals(userPropertyChangedEvent.getProperty())
                || !Boolean.TRUE.equals(userPropertyChangedEvent.getNewValue())) {
            return;
        }
        // The stored account, as saved with the new setting.
        final User user = (User) userRepository.findByUuid(userPropertyChangedEvent.getUser().getUuid());

        pipClient.trackUserAndEvent(
            PipUser.from(user, configManager),
            new UserTrackingStartedPipEvent(),
            PipSessionId.fromRequestOrDefault(request),
            PipDeviceId.fromRequestOrDefault(request)
        );
    }
}
