/*
 * Checked: thrown when recipients of a delivery are rejected by policy, such as the group
 * white- and blacklists. Carries all offending recipients as one comma-separated string, so a
 * caller can report every one of them at once.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class RecipientNotAllowedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The rejected recipient addresses, e.g. "a@x.com, b@y.com".
     */
    private final String forbiddenRecipients;

    public RecipientNotAllowedException(String message, String forbiddenRecipients) {
        super(message);
        this.forbiddenRecipients = forbiddenRecipients;
    }
}
