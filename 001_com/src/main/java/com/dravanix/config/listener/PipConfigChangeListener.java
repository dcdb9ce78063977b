/*
 * Watches saved property changes for the product improvement program's global enabled flag. When
 * that property's old and new values differ, it publishes one PipConfigurationChangedEvent. The
 * event carries the logged-in user, the new value as a boolean and the current HTTP request when
 * one is bound to the thread.
 */
package com.dravanix.config.listener;

import com.dravanix.config.model.IPropertyChange;
import com.dravanix.server.event.PipConfigurationChangedEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.security.AuthenticationHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@AllArgsConstructor(onConstructor_ = @Autowired)
@Log4j2
public class PipConfigChangeListener extends AbstractConfigListenerAdapter
{
    private final IServerEventPublisher serverEventPublisher;

    @Override
    public void afterSaveValues(final Collection<IPropertyChange> propertyChanges)
    {
        // A null or empty batch publishes nothing.
        if (propertyChanges == null || propertyChanges.isEmpty()) {
            return;
        }

        // findFirst limits this to one event per batch, even if the flag appears more than once.
        propertyChanges.stream()
                .filter(propertyChange -> "dravanix.productImprovementProgram.global.enabled".equals(propertyChange.getPropertyDefinition().getName()))
                .filter(propertyChange -> !Objects.equals(propertyChange.getOldValue(), propertyChange.getNewValue()))
                .findFirst().ifPresent(propertyChange -> serverEventPublisher.publishEvent(
                        new PipConfigurationChangedEvent(AuthenticationHelper.getLoggedInUser(),
                                Boolean.parseBoolean(String.valueOf(propertyChange.getNewValue())),
                                getHttpServletRequest()))
        );
    }

    /**
     * RequestContextHolder holds no attributes when the save runs outside a request-bound thread,
     * so the event then gets a null request.
     */
    private static @Nullable HttpServletRequest getHttpServletRequest()
    {
        final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (servletRequestAttributes != null)
        {
            return servletRequestAttributes.getRequest();
        }
        else
        {
            return null;
        }
    }
}
