/*
 * Whether an accessible (a share's message or file) was already forwarded to a remote recipient,
 * through the given peer or, with none, over a connection.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface IsForwardedToRecipient {

    boolean isForwardedToRecipient(UUID accessibleUuid, String remoteRecipientEmail, @Nullable UUID peerUuid);
}
