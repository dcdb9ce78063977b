/*
 * Checked: thrown when a content reference can't be resolved, because there is none or it does
 * not point at anything the resolver can open.
 */
package com.dravanix.content;

public class ContentReferenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContentReferenceException(String message) {
        super(message);
    }
}
