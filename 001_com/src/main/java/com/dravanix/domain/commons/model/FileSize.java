/*
 * A file's size in bytes; never negative.
 */
package com.dravanix.domain.commons.model;

import io.vavr.control.Either;

import lombok.Value;

/**
 * Builds a byte-size value through from, which returns the size or a validation error as an
 * Either.
 */
@Value
public class FileSize {

    long sizeInByte;

    public static Either<ArgumentRelatedValidationErrors, FileSize> from(long sizeInByte) {
        // Zero passes as a valid size; -1 becomes IS_NOT_VALID on "fileSize".
        if (sizeInByte < 0) {
            return Either.left(ArgumentRelatedValidationErrors.from(() -> "fileSize", ValidationErrorCode.IS_NOT_VALID));
        }
        return Either.right(new FileSize(sizeInByte));
    }
}
