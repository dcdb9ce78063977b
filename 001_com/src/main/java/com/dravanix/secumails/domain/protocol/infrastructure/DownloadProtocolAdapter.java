/*
 * Keeps the download protocol in the DOWNLOAD_PROTOCOL table: every entry gets a new uuid, the
 * user and sender uuids are stored as uuids, the file names in the order given.
 */
package com.dravanix.secumails.domain.protocol.infrastructure;

import com.dravanix.secumails.domain.protocol.model.SaveDownloadProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DownloadProtocolAdapter implements SaveDownloadProtocol {

    private final DownloadProtocolRepository downloadProtocolRepository;

    /**
     * Not transactional itself: a malformed uuid fails before the repository's transaction is
     * joined, so a caller that catches the IllegalArgumentException keeps a usable transaction.
     */
    @Override
    public void saveWithoutTicket(String ipAddress, long downloadedAt, String userEmail, String senderEmail, String userUuid,
            String senderUuid, String subject, List<String> fileNames) {
        downloadProtocolRepository.save(new DownloadProtocolDatabaseEntity(UUID.randomUUID(), downloadedAt, ipAddress,
                toUuid(userUuid), userEmail, toUuid(senderUuid), senderEmail, subject, new ArrayList<>(fileNames)));
    }

    private static UUID toUuid(String uuid) {
        return uuid == null ? null : UUID.fromString(uuid);
    }
}
