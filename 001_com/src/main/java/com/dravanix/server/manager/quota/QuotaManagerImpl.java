/*
 * Enforces storage quotas for transfer tickets and reports how much space users and the whole
 * system use. Usage is never stored here: each call adds up fresh byte sums from the file node and
 * upload ticket repositories, plus SecuRoom storage. The global quota is one injected Quota shared
 * by all calls, while a group quota is read per user from configuration. The check methods throw
 * TransferQuotaExceededException when the bytes still to transfer would push usage past a limit.
 * The getBytesAvailable methods return a clamped remaining amount, or -1 when nothing is limited.
 */
package com.dravanix.server.manager.quota;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.dataroom.domain.filecontent.model.StorageUsedInSecuRooms;
import com.dravanix.exception.GlobalQuotaReachedException;
import com.dravanix.exception.transfer.TransferQuotaExceededException;
import com.dravanix.model.IShare;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.util.FileUtil;

import java.util.UUID;
import java.util.function.LongSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Component("quotaManager")
@Log4j2
@RequiredArgsConstructor
public class QuotaManagerImpl implements IQuotaManager {

    /**
     * Release flag key read in getCurrentSpaceUsedInSecuRooms to choose which source supplies a
     * user's SecuRoom usage.
     */
    public static final String USER_QUOTA_EXCLUDES_TRASH_BIN_RELEASE_FLAG = "dravanix.releaseFlags.dataroom.userQuotaExcludesTrashBin.enabled";

    private final Quota globalQuota;
    private final FindUserByUuid findUserByUuid;
    private final IConfigManager configManager;
    private final IUploadTicketRepository uploadTicketRepository;
    private final IFileNodeRepository fileNodeRepository;
    private final StorageUsedInSecuRooms storageUsedInSecuRooms;
    private final ReleaseFlagResolver releaseFlagResolver;


    @Override
    public void checkTransferTicketGlobalQuota(ITransferTicket transferTicket) throws TransferQuotaExceededException {
        // Skip checking global quota if there's no global quota set
        if (globalQuota.isUnlimited()) {
            log.debug("No global quota set, skipping check");
            return;
        }

        // Only the bytes still pending for this ticket are counted, so a ticket whose files are
        // already stored returns early and is never rejected.
        long contentLengthLeft = getContentLengthLeftToTransferForTicket(transferTicket);
        if (contentLengthLeft <= 0) return;

        long spaceUsedByUploadedFiles = fileNodeRepository.findSpaceUsedByUploadedFiles();
        long spaceUsedByNotTransferredUpload = uploadTicketRepository.sumAuthorizedContentLengthByNotYetTransferred();
        long spaceUsedInSecuRooms = fileNodeRepository.findSpaceUsedInSecuRooms();
        // Sums system-wide usage: stored uploads, authorized uploads not yet transferred, and
        // SecuRoom files, plus this ticket's remaining bytes. With a 100 GB quota, 60 + 20 + 10
        // used and 15 pending gives 105, which fails the check.
        long estimatedTicketUploadSize = spaceUsedByUploadedFiles + spaceUsedByNotTransferredUpload + spaceUsedInSecuRooms + contentLengthLeft;
        if (globalQuota.willQuotaBeExceeded(estimatedTicketUploadSize)) {
            long spaceLeftForGlobalQuota = Math.max(globalQuota.getQuotaAsBytes() - spaceUsedByUploadedFiles - spaceUsedByNotTransferredUpload - spaceUsedInSecuRooms, 0);
            log.warn("Global storage quota exceeded for ticket [{}]. Quota: {} bytes, global space left: {} bytes, required: {} bytes",
                    transferTicket.getUuid(),
                    globalQuota.getQuotaAsBytes(),
                    spaceLeftForGlobalQuota,
                    contentLengthLeft);
            throw new TransferQuotaExceededException("Maximum storage quota exceeded. \n" +
                    "Please delete data from your datarooms, securooms, delete your created deliveries or ask your admin for more space.\n " +
                    "Your storage quota: " + FileUtil.bytesToString(globalQuota.getQuotaAsBytes()) +
                    " \nStorage quota left: " + FileUtil.bytesToString(spaceLeftForGlobalQuota),
                    spaceLeftForGlobalQuota,
                    contentLengthLeft
            );
        }
    }

    /**
     * Throws GlobalQuotaReachedException when the projected size exceeds the group quota. The
     * available space it reports is quota minus current use, floored at zero. Quota 100, used 90
     * and transfer 20 give a projection of 110, so it throws with 10 available and 20 required.
     */
    protected void checkGroupQuotas(Quota group, long transferSize, long totalUsedSpace, long estimatedTransferSize) throws GlobalQuotaReachedException {
        if (group.willQuotaBeExceeded(estimatedTransferSize)) {
            long availableSpace = Math.max(group.getQuotaAsBytes() - totalUsedSpace, 0);
            throw new GlobalQuotaReachedException("Not enough group quota left. Required: [" + FileUtil.bytesToString(transferSize) + "]\n" +
                    "Available: [" + FileUtil.bytesToString(availableSpace) + "]."
                    , availableSpace, transferSize);
        }
    }

    @Override
    public void checkTransferTicketGroupsQuota(ITransferTicket transferTicket) throws TransferQuotaExceededException {
        // The quota charged is that of the recipient share's owner, not the sender. The cast
        // throws ClassCastException if the recipient is not an IShare.
        final String uuid = ((IShare) transferTicket.getRecipient()).getOwner().getShareMember().getUuid();
        Quota group = getQuotaForUserByUuid(uuid);
        if (group.isUnlimited()) { //-1 means unlimited
            log.debug("skipping calculation of group quota for user '{}' because group quota is set to unlimited ({}) in group settings", uuid, -1L);
            return;
        }

        Long transferSize = getContentLengthLeftToTransferForTicket(transferTicket);
        // Includes the user's reservations and SecuRoom usage, so pending uploads of earlier
        // tickets also count against the group.
        Long totalUsedSpace = getCurrentSpaceUsedByUser(uuid);
        long estimatedTransferSize = totalUsedSpace + transferSize;
        try {
            checkGroupQuotas(group, transferSize, totalUsedSpace, estimatedTransferSize);
        } catch (GlobalQuotaReachedException e) {
            log.warn("Maximum group storage quota exceeded for user [{}]. Required: {} bytes, available: {} bytes", uuid, e.getSpaceRequired(), e.getSpaceAvailable());
            throw new TransferQuotaExceededException(
                    "Maximum group storage quota exceeded.\n" +
                            "Maximum group storage quota: " + FileUtil.bytesToString(group.getQuotaAsBytes()) + ". Group storage quota left: " + FileUtil.bytesToString(Math.max(e.getSpaceAvailable(), 0)),
                    Math.max(e.getSpaceAvailable(), 0), e.getSpaceRequired());
        }
    }

    @Override
    public Long getBytesAvailableForUser(String userUuid) {
        // A zero supplier adds nothing beyond the user's own usage.
        return getBytesAvailable(userUuid, () -> 0L);
    }

    @Override
    public Long getBytesAvailableForShareOwner(String ownerUuid) {
        // Space that others reserve through pending uploads into this owner's shares is also
        // deducted. The supplier is only evaluated in the limited-group branch of
        // getBytesAvailable, so the query runs only there.
        return getBytesAvailable(ownerUuid, () -> fileNodeRepository.findSpaceReservedByOthersPendingStorageUploadsInSharesOwnedBy(ownerUuid));
    }

    /**
     * Returns -1 only when both quotas are unlimited, otherwise the remaining bytes clamped at
     * zero. Branch order matters: the global figure wins whenever it is limited and smaller than
     * the group's.
     */
    private Long getBytesAvailable(String uuid, LongSupplier getAdditionalSpaceUsedByUser) {
        final Quota group = getQuotaForUserByUuid(uuid);
        if (globalQuota.isUnlimited() && group.isUnlimited()) {//-1 means unlimited
            return -1L;
        }
        final long quotaInBytesLeft;
        if (!globalQuota.isUnlimited() && group.getQuotaAsBytes() > globalQuota.getQuotaAsBytes()) { //group quota is higher than global quota... this should never be the case...but to be safe we assume global quota
            final long spaceUsedByNotYetDeletionStartedState = fileNodeRepository.findSpaceUsedByNotYetDeletionStartedState();
            final long spaceUsedOnSecuRoom = fileNodeRepository.findSpaceUsedInSecuRooms();
            // Deducts usage across the whole system, since the global quota is the binding limit
            // here.
            quotaInBytesLeft = globalQuota.getQuotaAsBytes() - spaceUsedByNotYetDeletionStartedState - spaceUsedOnSecuRoom;
        } else if (group.isUnlimited() && !globalQuota.isUnlimited()) { //unlimited group quota and limited global quota
            final long spaceUsedOnSystem = getCurrentSpaceUsedOnSystem();
            quotaInBytesLeft = globalQuota.getQuotaAsBytes() - spaceUsedOnSystem;
        } else {//limited group quota and global quota -> usual case...
            final long spaceUsedByUser = getCurrentSpaceUsedByUser(uuid);
            final long additionalSpaceUsedByUser = getAdditionalSpaceUsedByUser.getAsLong();
            quotaInBytesLeft = group.getQuotaAsBytes() - spaceUsedByUser - additionalSpaceUsedByUser;
        }
        // Prevents negative results when usage already exceeds the quota.
        return Math.max(quotaInBytesLeft, 0);
    }

    @Override
    public Long getContentLengthLeftToTransferForTicket(ITransferTicket transferTicket) {
        // 3: pending storage upload node state
        return fileNodeRepository.countContentLengthLeftToTransferForTicket(transferTicket.getFileUuids(), 3);
    }

    @Override
    public Long getCurrentSpaceUsedByUser(String userUuid) {
        // A user's usage is the sum of five parts: completed files, authorized uploads not yet
        // transferred, uploads in progress, pending storage reservations, and SecuRoom files. The
        // debug line below logs only the first three parts.
        long notDeletedFiles = fileNodeRepository.findSpaceUsedByUserUuidAndCompletedFiles(userUuid);
        long notYetTransferredUploads = uploadTicketRepository.sumAuthorizedContentLengthByUserUuidNotYetTransferredUploadsAndAuthorized(userUuid);
        long uploadsInProgress = uploadTicketRepository.sumAuthorizedContentLengthByUserUuidAndInProgressUploads(userUuid);
        long spaceReservedByPendingStorageUploads = fileNodeRepository.findSpaceReservedByPendingStorageUploadsByUserUuid(userUuid);
        long filesInSecuRooms = getCurrentSpaceUsedInSecuRooms(userUuid);
        long spaceUsedByUser = notDeletedFiles + notYetTransferredUploads + uploadsInProgress + spaceReservedByPendingStorageUploads + filesInSecuRooms;
        log.debug("Calculating space used by user [{}]. Overall: {} bytes (Completed files: {} bytes, Authorized but not yet transferred {} bytes, Uploads in progress: {} bytes)",
                userUuid, spaceUsedByUser, notDeletedFiles, notYetTransferredUploads, uploadsInProgress);
        return spaceUsedByUser;
    }

    @Override
    public Long getCurrentSpaceUsedOnSystem() {
        long uploadedFiles = fileNodeRepository.findSpaceUsedByUploadedFiles();
        // Same parts as the per-user sum, taken across all users. It is used for the
        // limited-global, unlimited-group case.
        long authorizedNotTransferredUploads = uploadTicketRepository.sumAuthorizedContentLengthByNotYetTransferredUploads();
        long uploadsInProgress = uploadTicketRepository.sumAuthorizedContentLengthByInProgressUploads();
        long spaceReservedByPendingStorageUploads = fileNodeRepository.findSpaceReservedByPendingStorageUploads();
        long spaceUsedOnSecuRoom = fileNodeRepository.findSpaceUsedInSecuRooms();
        long allSpaceUsedSystemWide = uploadedFiles + authorizedNotTransferredUploads + uploadsInProgress + spaceReservedByPendingStorageUploads + spaceUsedOnSecuRoom;
        return allSpaceUsedSystemWide;
    }

    @Override
    public Long getCurrentSpaceUsedInSecuRoomsOnSystem() {
        return fileNodeRepository.findSpaceUsedInSecuRooms();
    }

    @Override
    public Long getCurrentSpaceUsedInSecuRooms(String userUuid) {
        // With the flag off, the repository query is used. With it on, the value comes from
        // StorageUsedInSecuRooms, and UUID.fromString throws IllegalArgumentException for a
        // malformed uuid.
        if (!releaseFlagResolver.isReleaseFlagEnabled(USER_QUOTA_EXCLUDES_TRASH_BIN_RELEASE_FLAG)) {
            return fileNodeRepository.findSpaceUsedInSecuRoomsByUserUuid(userUuid);
        }
        return storageUsedInSecuRooms.byUser(SecutransferUserId.from(UUID.fromString(userUuid)));
    }

    //TODO: unit test this generic quota manager
    protected Quota getQuotaForUserByUuid(String uuid) {
        // The quota string is resolved from configuration with the user as property holder, so it
        // can differ per user. Quota then interprets it, including the unlimited case.
        IUser user = findUserByUuid.findUserByUuid(uuid);
        String quota = (String) configManager.findValueOnPropertyHolder("dravanix.storage.quota", user);
        return new Quota(quota);
    }

    @Override
    public Long getCurrentSpaceUsed(String username) {
        // Forwards the argument unchanged as a user uuid.
        return getCurrentSpaceUsedByUser(username);
    }

}
