/*
 * Writes the download protocol: one entry per started download of a delivery, with the client's
 * ip address, the time, who downloads (address and uuid), who sent the delivery (address and uuid),
 * its subject and the names of its files.
 */
package com.dravanix.secumails.domain.protocol.model;

import java.util.List;

public interface SaveDownloadProtocol {

    /**
     * Records a download that no download ticket of this server stands for, such as one a peer
     * server reported.
     *
     * @param downloadedAt epoch milliseconds
     * @throws IllegalArgumentException when a uuid is not in UUID form
     */
    void saveWithoutTicket(String ipAddress, long downloadedAt, String userEmail, String senderEmail, String userUuid,
            String senderUuid, String subject, List<String> fileNames);
}
