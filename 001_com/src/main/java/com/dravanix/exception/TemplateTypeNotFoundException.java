/*
 * Checked: thrown when a template type name maps to no known template type.
 */
package com.dravanix.exception;

public class TemplateTypeNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateTypeNotFoundException(String message) {
        super(message);
    }
}
