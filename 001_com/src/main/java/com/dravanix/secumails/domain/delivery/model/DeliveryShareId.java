/*
 * The uuid of a delivery share, parsed from client input. from answers IS_EMPTY for a missing
 * value and IS_NOT_VALID for one that is no uuid.
 */
package com.dravanix.secumails.domain.delivery.model;

import com.dravanix.domain.commons.model.ValidationError;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import java.util.UUID;

import lombok.Value;

@Value
public class DeliveryShareId {

    UUID id;

    public static Either<ValidationError, DeliveryShareId> from(String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return Either.left(ValidationError.from(ValidationErrorCode.IS_EMPTY));
        }
        try {
            return Either.right(new DeliveryShareId(UUID.fromString(uuid)));
        } catch (IllegalArgumentException e) {
            return Either.left(ValidationError.from(ValidationErrorCode.IS_NOT_VALID));
        }
    }
}
