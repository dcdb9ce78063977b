/*
 * Tells the PIP server that an administrator switched the program on or off for the whole account
 * ("Tracking Started" or "Tracking Stopped", scope "account"), tracked for that administrator with
 * the session and device of their request. The switch itself is left out of whether the
 * administrator is tracked, so that the stop still reaches the server; the program must be enabled
 * on this server and the administrator must not have declined it. A change saved by nobody logged
 * in sends nothing.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.event.PipConfigurationChangedEvent;
import com.dravanix.server.model.User;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class PipTrackConfigurationChangedService {

    private final PipClient pipClient;
    private final IConfigManager configManager;

    public PipTrackConfigurationChangedService(@Qualifier("pipClient") final PipClient pipClient, final IConfigManager configManager) {
        this.pipClient = pipClient;
        this.configManager = configManager;
    }

    @EventListener
    public void trackConfigurationChanged(final PipConfigurationChangedEvent event) {
        if (!(event.getUser() instanceof User user)) {
            return;
        }
        final boolean tracked = configManager.findValueBooleanPrimitive("dravanix.productImprovementProgram.enabled")
                && user.isPipEnabled();
        pipClient.trackUserAndEvent(
            PipUser.from(user, configManager).withPipEnabled(tracked),
            new AccountTrackingChangedPipEvent(event.isEnabled()),
            PipSessionId.fromRequestOrDefault(event.getRequest()),
            PipDeviceId.fromRequestOrDefault(event.getRequest())
        );
    }
}
