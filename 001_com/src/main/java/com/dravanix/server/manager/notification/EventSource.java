/*
 * Names the e-mail a link in a notification comes from. The link carries it as a query parameter,
 * so the page it opens can tell how the user arrived, e.g. through a data-room invitation.
 */
package com.dravanix.server.manager.notification;

public enum EventSource {
    /** The invitation to a data room. */
    INVITE_EMAIL("invite_email"),
    /** The notice that the keys of an end-to-end encrypted data room were shared. */
    KEYS_SHARED_EMAIL("keys_shared_email"),
    /** The notice that an invitee is ready to receive the keys of a data room. */
    INVITEE_READY_EMAIL("invitee_ready_email");

    private static final String PARAMETER_NAME = "eventSource";

    private final String value;

    EventSource(String value) {
        this.value = value;
    }

    /**
     * The query parameter naming this source, e.g. "eventSource=invite_email", without a leading
     * "?" or "&".
     */
    public String getParameter() {
        return PARAMETER_NAME + "=" + value;
    }
}
