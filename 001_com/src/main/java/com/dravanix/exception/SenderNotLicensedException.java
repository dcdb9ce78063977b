/*
 * Checked: thrown when a sender who may only send internally (no licence for external recipients)
 * addresses recipients who are no licensed users of this server. A kind of
 * RecipientNotAllowedException, so it carries all offending recipients as one comma-separated
 * string.
 */
package com.dravanix.exception;

public class SenderNotLicensedException extends RecipientNotAllowedException {

    private static final long serialVersionUID = 1L;

    public SenderNotLicensedException(String message, String forbiddenRecipients) {
        super(message, forbiddenRecipients);
    }
}
