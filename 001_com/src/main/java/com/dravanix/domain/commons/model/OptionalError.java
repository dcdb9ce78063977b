/*
 * Reads an Optional that carries an error: present means the step failed with that error.
 */
package com.dravanix.domain.commons.model;

import java.util.Optional;

public final class OptionalError {

    private OptionalError() {
    }

    public static boolean hasFailed(Optional<?> maybeError) {
        return maybeError.isPresent();
    }

    public static <E> E getFailure(Optional<E> maybeError) {
        return maybeError.orElseThrow();
    }
}
