/*
 * Reads and builds vavr Eithers as results: the right side holds the success value, the left
 * side the failure.
 */
package com.dravanix.domain.commons.model;

import io.vavr.control.Either;

public final class Result {

    private Result() {
    }

    /**
     * A successful result (Either.right) holding the value.
     */
    public static <L, R> Either<L, R> success(R value) {
        return Either.right(value);
    }

    /**
     * A failed result (Either.left) holding the error.
     */
    public static <L, R> Either<L, R> fail(L error) {
        return Either.left(error);
    }

    public static boolean hasFailed(Either<?, ?> result) {
        return result.isLeft();
    }

    public static boolean hasSucceeded(Either<?, ?> result) {
        return result.isRight();
    }

    /**
     * The success value; a failed result throws NoSuchElementException.
     */
    public static <R> R getSuccess(Either<?, ? extends R> result) {
        return result.get();
    }

    /**
     * The error; a successful result throws NoSuchElementException.
     */
    public static <L> L getFailure(Either<? extends L, ?> result) {
        return result.getLeft();
    }
}
