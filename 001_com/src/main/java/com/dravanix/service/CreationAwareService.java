/*
 * Stamps a new entity with its creation data before it is first stored: who created it (createdBy,
 * the uuid of the authenticated user or of the user given) and when (createdDate, epoch
 * milliseconds). Entities name these properties alike without sharing a type, so they are set
 * through their bean properties; an entity without one of them simply does not get it.
 */
package com.dravanix.service;

import com.dravanix.model.IEntity;
import com.dravanix.model.IUser;
import com.dravanix.server.authentication.IAuthenticationRetriever;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CreationAwareService {

    private static final String CREATED_BY = "createdBy";
    private static final String CREATED_DATE = "createdDate";

    private final IAuthenticationRetriever authenticationRetriever;

    /**
     * Stamps the entity as created now by the authenticated user; without one (e.g. during a
     * sign-up or a scheduled job) the creator stays empty.
     */
    public void setCreationData(Object entity) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String creatorUuid = authentication == null
                ? null
                : authenticationRetriever.retrieveAuthenticatedUserUuid(authentication).orElse(null);
        stamp(entity, creatorUuid);
    }

    /**
     * Stamps the entity as created now by the given user.
     */
    public void setCreationData(Object entity, @Nullable IUser creator) {
        stamp(entity, creator == null ? null : creator.getUuid());
    }

    /**
     * An entity that is already stored (it has an id) keeps its creation data, and values already
     * set are kept too, e.g. a createdDate given at construction.
     */
    private static void stamp(Object entity, @Nullable String creatorUuid) {
        if (entity instanceof IEntity stored && stored.getId() != null) {
            return;
        }
        BeanWrapper properties = PropertyAccessorFactory.forBeanPropertyAccess(entity);
        if (creatorUuid != null && isUnset(properties, CREATED_BY)) {
            properties.setPropertyValue(CREATED_BY, creatorUuid);
        }
        if (isUnset(properties, CREATED_DATE)) {
            properties.setPropertyValue(CREATED_DATE, System.currentTimeMillis());
        }
    }

    private static boolean isUnset(BeanWrapper properties, String property) {
        return properties.isReadableProperty(property) && properties.isWritableProperty(property)
                && properties.getPropertyValue(property) == null;
    }
}
