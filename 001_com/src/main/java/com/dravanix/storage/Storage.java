/*
 * The storage domain: the files the storage back ends hold, addressed by their stored file id.
 * An upload is announced first: it gets a permit, recorded as its SHA-256 hash in STORAGEUPLOAD
 * with its owning context, size and expiry, and the part size to slice it by. Its bean is named
 * storageDomain, as "storage" names the active back end.
 */
package com.dravanix.storage;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.exception.StorageAllocationException;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.InitiateUploadError;
import com.dravanix.storage.upload.InitiatedUpload;
import com.dravanix.storage.upload.UploadPermit;

import io.vavr.control.Either;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service("storageDomain")
public class Storage {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<IStorage> storages;
    private final IStorageManager storageManager;
    private final LoadConfigService loadConfigService;
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public Storage(@Qualifier("storages") List<IStorage> storages, @Qualifier("storageManager") IStorageManager storageManager,
                   LoadConfigService loadConfigService, NamedParameterJdbcTemplate jdbcTemplate) {
        this.storages = storages;
        this.storageManager = storageManager;
        this.loadConfigService = loadConfigService;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Expects the upload of a file of the given size for the owning context, for as long as it is
     * valid; refused when the storage has no room left for it.
     */
    public Either<InitiateUploadError, InitiatedUpload> initiateUpload(StoredFileId storedFileId, OwningContext owningContext,
                                                                      FileSize fileSize, Duration validity) {
        try {
            storageManager.checkStorageQuota(fileSize.getSizeInByte());
        } catch (StorageAllocationException e) {
            return Either.left(InitiateUploadError.NOT_ENOUGH_STORAGE);
        }
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        String permit = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        jdbcTemplate.update("INSERT INTO STORAGEUPLOAD (FILEID, OWNINGCONTEXT, SIZE, PERMITHASH, EXPIRESAT)"
                + " VALUES (:fileId, :owningContext, :size, :permitHash, :expiresAt)", Map.of("fileId", storedFileId.toString(),
                "owningContext", owningContext.name(), "size", fileSize.getSizeInByte(), "permitHash", sha256(permit),
                "expiresAt", Timestamp.from(Instant.now().plus(validity))));
        return Either.right(new InitiatedUpload(new UploadPermit(permit),
                loadConfigService.loadValueLongPrimitive("dravanix.aws.transfer.multipart.part.size.bytes")));
    }

    /**
     * Gives up a stored file: answers its id when a back end holds its binary, written or still
     * being written, so that its owner deletes it, and empty when nothing is stored under the id.
     */
    public Optional<StoredFileId> discardFile(StoredFileId storedFileId) {
        String binaryName = storedFileId + "." + IStorageManager.SUFFIX_BIN;
        return storages.stream().anyMatch(storage -> storage.checkFileExists(binaryName)
                || storage.checkFileExists(storage.getTemporaryBinaryName(binaryName)))
                ? Optional.of(storedFileId) : Optional.empty();
    }

    private static String sha256(String permit) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(permit.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
