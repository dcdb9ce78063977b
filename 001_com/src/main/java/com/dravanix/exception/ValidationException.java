/*
 * Unchecked: a value failed validation. Carries the fields that failed with their validation codes
 * (a REST request body), or why and how the value is wrong (a share's expiration period); the
 * message names all of it, since the REST error answer shows the message.
 */
package com.dravanix.exception;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> fieldErrors = new LinkedHashMap<>();

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, String reason, String detail) {
        super(message + ": " + reason + " " + detail);
    }

    public void addFieldError(String field, String code) {
        fieldErrors.put(field, code);
    }

    @Override
    public String getMessage() {
        if (fieldErrors.isEmpty()) {
            return super.getMessage();
        }
        return fieldErrors.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", ", super.getMessage() + ": ", ""));
    }
}
