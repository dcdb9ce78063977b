/*
 * Tells the PIP server the tracking state of one user: for a user whose PIP is on, that tracking
 * has started for them. The PIP client drops the event for a user whose PIP is off, so nothing is
 * sent for them. The event does not belong to the browser session at hand, so it goes without
 * session and device.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.model.User;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EmitUserPipTrackingStateService {

    private final PipClient pipClient;
    private final IConfigManager configManager;

    public EmitUserPipTrackingStateService(@Qualifier("pipClient") final PipClient pipClient, final IConfigManager configManager) {
        this.pipClient = pipClient;
        this.configManager = configManager;
    }

    public void emitFor(final User user) {
        pipClient.trackUserAndEvent(
            PipUser.from(user, configManager),
            new UserTrackingStartedPipEvent(),
            PipSessionId.useEmptySinceDoesNotBelongToTrackedUser(),
            PipDeviceId.useEmptySinceDoesNotBelongToTrackedUser()
        );
    }
}
