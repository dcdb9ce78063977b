/*
 * Where a chunk of a file's content starts: a byte offset into the file, never negative.
 */
package com.dravanix.domain.commons.model;

import io.vavr.control.Either;

import lombok.Value;

@Value
public class ChunkOffset {

    long offset;

    public static Either<ArgumentRelatedValidationErrors, ChunkOffset> from(long offset) {
        if (offset < 0) {
            return Either.left(ArgumentRelatedValidationErrors.from(() -> "chunkOffset", ValidationErrorCode.IS_NOT_VALID));
        }
        return Either.right(new ChunkOffset(offset));
    }
}
