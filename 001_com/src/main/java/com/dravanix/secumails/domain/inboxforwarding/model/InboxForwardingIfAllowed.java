/*
 * Inbox forwarding as far as the mail views need it: whether a user may forward mails from the
 * inbox, in which case the views show every address a mail was sent to. An optional module: the
 * mail APIs inject it as an Optional and show no such addresses when no bean implements it.
 */
package com.dravanix.secumails.domain.inboxforwarding.model;

import com.dravanix.user.domain.user.model.SecutransferUser;

public interface InboxForwardingIfAllowed {

    boolean isAllowedForUser(SecutransferUser user);
}
