/*
 * Tells the rest of the program when users switched their own PIP participation on or off in their
 * settings: after the save, a changed flag is published as a UserPropertyChangedEvent for the
 * user's pipEnabled property, which the PIP tracking answers within the same request (it reads
 * the session and device of that request). An unchanged flag publishes nothing.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.model.IUser;
import com.dravanix.server.event.UserPropertyChangedEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.model.User_;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PipEnabledChangePublisher {

    private final IServerEventPublisher serverEventPublisher;

    /**
     * @param request the request of the save; the listeners are called within it and take the
     *                PIP session and device from it themselves
     */
    public void publishIfChanged(final IUser user, final boolean wasPipEnabled, final boolean pipEnabled, final HttpServletRequest request) {
        if (wasPipEnabled == pipEnabled) {
            return;
        }
        serverEventPublisher.publishEvent(new UserPropertyChangedEvent(user, User_.PIP_ENABLED, pipEnabled));
    }
}
