/*
 * Keeps the web UI's notification bar messages in the HTTP session, keyed by message id, so a
 * message set while handling one request is shown by the main template on the pages that follow.
 * Each message carries a message code that the template resolves to localized text.
 */
package com.dravanix.webui.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

public final class NotificationBarUtil {

    /**
     * Session attribute holding the map from message id (as text) to message.
     */
    private static final String SESSION_ATTRIBUTE_MESSAGES = NotificationBarUtil.class.getName() + ".messages";

    private NotificationBarUtil() {
    }

    /**
     * The session's messages by id, or null when the session is null or holds none. The map is the
     * one stored in the session, so callers copy it before changing it.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, NotificationMessage> getMessages(HttpSession session) {
        if (session == null) {
            return null;
        }
        return (Map<String, NotificationMessage>) session.getAttribute(SESSION_ATTRIBUTE_MESSAGES);
    }

    /**
     * Stores a message for the bar; a message with the same id is replaced. A null session, as
     * getSession(false) gives without a session, stores nothing.
     *
     * @param id    identifies the message, also towards the client
     * @param type  the message's kind, handed to the client as data-type
     * @param text  the message code the template resolves
     * @param shown handed to the client as data-shown
     */
    public static void setMessage(HttpSession session, int id, int type, String text, boolean shown) {
        if (session == null) {
            return;
        }
        Map<String, NotificationMessage> existing = getMessages(session);
        // A changed copy is set again instead of changing the stored map in place, so a session
        // store that persists attributes on setAttribute also saves the new message.
        Map<String, NotificationMessage> messages = existing != null ? new LinkedHashMap<>(existing) : new LinkedHashMap<>();
        messages.put(String.valueOf(id), new NotificationMessage(id, type, text, null, null, shown));
        session.setAttribute(SESSION_ATTRIBUTE_MESSAGES, messages);
    }

    /**
     * Like {@link #setMessage(HttpSession, int, int, String, boolean)} on the request's session,
     * which is created when the request has none yet.
     */
    public static void setMessage(HttpServletRequest request, int id, int type, String text, boolean shown) {
        setMessage(request.getSession(), id, type, text, shown);
    }

    /**
     * A new map with the same entries ordered by message id, lowest first.
     */
    public static Map<String, NotificationMessage> sortNotifications(Map<String, NotificationMessage> notifications) {
        Map<String, NotificationMessage> sorted = new LinkedHashMap<>();
        notifications.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparingInt(NotificationMessage::getId)))
                .forEachOrdered(entry -> sorted.put(entry.getKey(), entry.getValue()));
        return sorted;
    }

    /**
     * One message of the notification bar; the template reads every property.
     */
    @Getter
    @AllArgsConstructor
    public static class NotificationMessage implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int id;

        private final int type;

        /**
         * Message code, resolved with {@link #arguments} by the template.
         */
        private final String text;

        private final String[] arguments;

        private final String link;

        private final boolean shown;
    }
}
