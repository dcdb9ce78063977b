/*
 * Declares one file for a draft delivery share and returns a storage upload permit for it. The
 * checks run in a fixed order: release flag, share existence, ownership, draft state, encryption
 * support, size limit and quota. Each failed check returns its own result variant instead of
 * throwing. Only after every check passes is a file node inserted into the share and bound to the
 * storage domain. Storage then initiates an upload sized to the transfer size. Unexpected failures
 * after the checks throw IllegalStateException, which under @Transactional rolls back the inserted
 * node.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.exception.FileNotAllowedException;
import com.dravanix.exception.RegistrationException;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.model.DeliveryFileTransferSize;
import com.dravanix.server.manager.quota.IQuotaManager;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Share;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.storage.Storage;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.InitiatedUpload;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Service
@RequiredArgsConstructor
public class RegisterDeliveryFileService {

    /**
     * Gates the whole registration.
     */
    static final String RELEASE_FLAG = "dravanix.releaseFlags.secumails.uploadViaStorage.enabled";
    /**
     * Also required, on top of the main release flag, only when the share is encrypted.
     */
    static final String ENCRYPTED_RELEASE_FLAG = "dravanix.releaseFlags.secumails.uploadEncryptedViaStorage.enabled";

    /**
     * Validity of the upload permits issued by
     * {@link com.dravanix.storage.Storage#initiateUpload} when a delivery file is declared.
     */
    public static final Duration UPLOAD_VALIDITY = Duration.ofDays(2);

    private final IDeliveryShareRepository deliveryShareRepository;
    private final IShareManager shareManager;
    private final IQuotaManager quotaManager;
    private final LoadConfigService loadConfigService;
    private final Storage storage;
    private final ReleaseFlagResolver releaseFlagResolver;

    /**
     * contentLength is the plaintext size the client declares; all limit and quota checks compare
     * against it, not against the transfer size.
     */
    @Transactional
    public RegisterDeliveryFileResult register(@NonNull final IUser sender,
                                               @NonNull final String deliveryShareUuid,
                                               @NonNull final String name,
                                               final long contentLength,
                                               final long lastModified) {
        // The flag is checked before any lookup, so a disabled feature never reveals whether a
        // share exists.
        if (!releaseFlagResolver.isReleaseFlagEnabled(RELEASE_FLAG)) {
            return new RegisterDeliveryFileResult.FeatureDisabled();
        }

        final IDeliveryShare share = deliveryShareRepository.findByUuid(deliveryShareUuid);
        if (share == null) {
            return new RegisterDeliveryFileResult.NotFound(deliveryShareUuid);
        }
        // equals is called on the sender's UUID, so a share with a null creator yields NotOwner
        // rather than an exception.
        if (!sender.getUuid().equals(share.getCreatedBy())) {
            return new RegisterDeliveryFileResult.NotOwner(deliveryShareUuid);
        }
        // States above 20 are no longer drafts.
        if (share.getState() > 20) {
            return new RegisterDeliveryFileResult.NotDraft(deliveryShareUuid);
        }

        // The encryption decision drives both the extra release flag check and the transfer size
        // computed further down.
        final boolean encrypted = Share.isEncrypted(share.getSecurityLevel());
        if (encrypted && !releaseFlagResolver.isReleaseFlagEnabled(ENCRYPTED_RELEASE_FLAG)) {
            return new RegisterDeliveryFileResult.SecurityLevelNotSupported(share.getSecurityLevel());
        }

        // The configured limit is stored in megabytes and converted to bytes. The comparison is
        // strictly greater, so a file exactly at the limit is accepted.
        final long maxFileSize = loadConfigService.loadValueStringMegabytesAsBytes("dravanix.web.upload.filesize.max");
        if (contentLength > maxFileSize) {
            return new RegisterDeliveryFileResult.MaxFileSizeExceeded(maxFileSize);
        }

        // Quota is charged to the share owner's member when an owner membership exists, otherwise
        // to the sender, and each case uses its own quota query.
        final IShareMembership owner = share.getOwner();
        final String quotaHolderUuid = owner != null ? owner.getShareMember().getUuid() : sender.getUuid();
        long free = owner != null
                ? quotaManager.getBytesAvailableForShareOwner(quotaHolderUuid)
                : quotaManager.getBytesAvailableForUser(quotaHolderUuid);
        // A value of -1 disables the check. Example: with 1000 bytes free, a contentLength of 1000
        // passes and 1001 returns QuotaExceeded(1000).
        if (free != -1 && contentLength > free) {
            log.warn("Declared file size exceeds quota: quota holder [{}], required {} bytes, available {} bytes",
                    quotaHolderUuid, contentLength, free);
            return new RegisterDeliveryFileResult.QuotaExceeded(free);
        }

        final FileNode node;
        try {
            // The inserted node is cast back to FileNode; a rejected file name maps to its own
            // result variant instead of an exception.
            node = (FileNode) shareManager.insertNode(new FileNode(name, contentLength, lastModified), deliveryShareUuid);
        } catch (FileNotAllowedException e) {
            return new RegisterDeliveryFileResult.FileNameNotAllowed();
        } catch (RegistrationException e) {
            // The share was just loaded as owned + draft above, so a registration failure here is unexpected.
            throw new IllegalStateException(
                    "registering file for delivery share [%s] failed".formatted(deliveryShareUuid), e);
        }
        // This runs before the upload is initiated, so the node is bound before any content can
        // arrive through storage.
        node.bindContentToStorageDomain();

        // For an encrypted share the stored object is encrypted, so the upload is sized to the
        // transfer size rather than the plaintext size.
        final long transferSize = DeliveryFileTransferSize.of(contentLength, encrypted);
        // A transfer size that FileSize rejects throws, rolling back the inserted node.
        final FileSize fileSize = FileSize.from(transferSize).getOrElseThrow(errors -> new IllegalStateException(
                "transfer size %d is not uploadable: %s".formatted(transferSize, errors)));
        // The storage file id reuses the node UUID, which ties the uploaded object to the
        // registered node; the permit stays valid for UPLOAD_VALIDITY.
        final InitiatedUpload upload = storage
                .initiateUpload(StoredFileId.from(node.getUuid()), OwningContext.SECUMAILS, fileSize, UPLOAD_VALIDITY)
                .getOrElseThrow(error -> new IllegalStateException(
                        "initiating upload for delivery file [%s] failed: %s".formatted(node.getUuid(), error)));

        log.info("Registered file [{}] for delivery share [{}] ({} bytes) for upload via storage",
                node.getUuid(), deliveryShareUuid, contentLength);
        // Success carries the node UUID, the permit, the part size storage chose, and the
        // encryption parameters, which are null for plain shares.
        return new RegisterDeliveryFileResult.Success(
                node.getUuid(), upload.permit(), upload.partSizeInByte(), toEncryptionResult(encrypted));
    }

    /** Payload parameters the client needs to encrypt before uploading, present only for encrypted shares. */
    private static RegisterDeliveryFileResult.Encryption toEncryptionResult(boolean encrypted) {
        // The parameters are fixed constants, independent of file size; plain shares get null.
        return encrypted
                ? new RegisterDeliveryFileResult.Encryption("AES_CBC", 67108864L)
                : null;
    }
}
