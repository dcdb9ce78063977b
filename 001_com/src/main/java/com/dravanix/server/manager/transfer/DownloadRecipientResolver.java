/*
 * Who a download is for, as the download records and events name them: the recipient's user
 * uuid and address. A recipient that is not a user (a share) has no user uuid.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.model.ITransferEndpoint;
import com.dravanix.model.IUser;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class DownloadRecipientResolver {

    public record ResolvedRecipient(UUID uuid, String address) {
    }

    public ResolvedRecipient resolve(ITransferEndpoint recipient) {
        if (recipient == null) {
            return new ResolvedRecipient(null, null);
        }
        return new ResolvedRecipient(recipient instanceof IUser user ? UUID.fromString(user.getUuid()) : null, recipient.getAddress());
    }

    public String resolveAddress(ITransferEndpoint recipient) {
        return resolve(recipient).address();
    }
}
