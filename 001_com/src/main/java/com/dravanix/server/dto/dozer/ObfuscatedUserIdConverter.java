/*
 * The Dozer converter that dto-mappings.xml names for a user's PIP id: it turns the user's uuid
 * into the pseudonymous id the product improvement program knows the user by (ObfuscatedUserId).
 * A user without uuid has no PIP id.
 */
package com.dravanix.server.dto.dozer;

import com.dravanix.productimprovementprogram.domain.productimprovementprogram.model.ObfuscatedUserId;
import com.github.dozermapper.core.CustomConverter;

public class ObfuscatedUserIdConverter implements CustomConverter {

    @Override
    public Object convert(Object existingDestinationFieldValue, Object sourceFieldValue,
                          Class<?> destinationClass, Class<?> sourceClass) {
        if (!(sourceFieldValue instanceof String uuid)) {
            return null;
        }
        return ObfuscatedUserId.from(uuid).map(ObfuscatedUserId::getObfuscatedId).getOrNull();
    }
}
