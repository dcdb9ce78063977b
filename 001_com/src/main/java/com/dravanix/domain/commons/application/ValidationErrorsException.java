/*
 * Thrown where a result that failed validation cannot be handed back as an Either, for example
 * when a notification's template data could not be built. Its message names the failed
 * arguments and their error codes.
 */
package com.dravanix.domain.commons.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;

import java.util.Set;

public class ValidationErrorsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidationErrorsException(String message, Set<ArgumentRelatedValidationErrors> validationErrors) {
        super(message + " " + validationErrors);
    }
}
