/*
 * Spring Data repository of the DOWNLOAD_PROTOCOL rows.
 */
package com.dravanix.secumails.domain.protocol.infrastructure;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DownloadProtocolRepository extends JpaRepository<DownloadProtocolDatabaseEntity, UUID> {
}
