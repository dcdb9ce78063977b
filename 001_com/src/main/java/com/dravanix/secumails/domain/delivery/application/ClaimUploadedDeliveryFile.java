/*
 * Claims an uploaded delivery-share file within one transaction and returns Claimed or Rejected
 * with a RejectionCode name. The file node is loaded first, and its state and its share's state
 * decide whether a claim is possible at all; a repeated claim of an already claimed node returns
 * Claimed again. The uploaded byte count must equal the transfer size that
 * DeliveryFileTransferSize computes from the registered plaintext length and the share's
 * encryption. If it does, segments describing the storage slot are saved and bound to the node,
 * and an upload-finished event is published for the share's creator.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.Event;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.model.DeliveryFileTransferSize;
import com.dravanix.server.event.DefaultServerEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.model.EventBaseData;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Segment;
import com.dravanix.server.model.Share;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.storage.file.ClaimFile;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Claims an uploaded delivery file.
 *
 * <p>The uploaded size is checked against the transfer size the {@link FileNode} was registered with; on a
 * mismatch the pending file node is removed. Otherwise the segments of the storage slot are saved and bound
 * to the file node, and an upload-finished event is published.
 *
 * <p>Encrypted files get one segment per wire segment of the slot, unencrypted files a single segment
 * covering the whole slot.
 */
@Service
@RequiredArgsConstructor
public class ClaimUploadedDeliveryFile {

    private static final Logger log = LogManager.getLogger(ClaimUploadedDeliveryFile.class);

    private final IFileNodeRepository fileNodeRepository;
    private final ISegmentRepository segmentRepository;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final FindUserByUuid findUserByUuid;
    private final IServerEventPublisher serverEventPublisher;

    @Transactional
    public ClaimFile.Result claim(String fileNodeUuid, long uploadedSizeInByte) {

        // Anything that is not a FileNode, including a null result, fails the pattern match and
        // falls through to FILE_DOES_NOT_EXIST at the end.
        if (fileNodeRepository.findByUuidForUpdate(fileNodeUuid) instanceof FileNode fileNode) {
            // Already claimed (idempotency): return Claimed when claimed before
            if (fileNode.getState() == 3)
                return new ClaimFile.Result.Claimed();
            // Past the claimed state, the file can no longer be claimed
            if (fileNode.getState() > 3)
                return new ClaimFile.Result.Rejected(RejectionCode.FILE_IS_NOT_CLAIMABLE.name());
            // No delivery share, or the share is no longer in a claimable state
            IDeliveryShare deliveryShare = deliveryShareRepository.findByUuid(fileNode.getParentUuid());
            // Share states above 20 are treated like a missing share; the file node is left
            // untouched in both cases.
            if (deliveryShare == null || deliveryShare.getState() > 20) {
                return new ClaimFile.Result.Rejected(RejectionCode.FILE_IS_NOT_CLAIMABLE.name());
            }

            // The registered content length is the plaintext size; the expected upload size derives from it.
            boolean isEncrypted = Share.isEncrypted(deliveryShare.getSecurityLevel());
            long plaintextSize = fileNode.getContentLength();
            long expectedUploadSize = DeliveryFileTransferSize.of(plaintextSize, isEncrypted);
            // Only an exact match passes; a byte more or less rejects the upload.
            if (uploadedSizeInByte != expectedUploadSize) {
                log.error("upload [{}] has size {} but the file was registered with transfer size {}",
                        fileNodeUuid, uploadedSizeInByte, expectedUploadSize);
                // Rejected results return normally, so this deletion is not undone by a rollback
                // and commits with the transaction; a later claim of the same UUID then gets
                // FILE_DOES_NOT_EXIST.
                removePendingFileNode(fileNodeUuid);
                return new ClaimFile.Result.Rejected(RejectionCode.UPLOAD_IS_NOT_CLAIMABLE.name());
            }

            Set<Segment> segments;
            if (isEncrypted) {
                // All segments in one ranged storage slot
                segments = rangedSegmentsOfSingleSlot(fileNodeUuid, plaintextSize);
            } else {
                // A single segment covering the whole slot
                var segment = new Segment(fileNodeUuid, 0, plaintextSize, uploadedSizeInByte);
                // The storage slot UUID equals the file node UUID, as in the encrypted case; the
                // content size is the uploaded size, which the check above made equal to the
                // expected size.
                segment.setStorageSlotUuid(fileNodeUuid); // identity mapping
                segments = Set.of(segment);
            }
            // Segments are saved before they are bound, so the file node only refers to persisted
            // segments.
            segmentRepository.saveAll(segments);
            fileNode.bindClaimedSegments(segments);

            // Published inside the transaction, after the segments are bound.
            publishUploadFinished(deliveryShare.getCreatedBy(), fileNodeUuid, uploadedSizeInByte);

            log.info("Claimed uploaded file [{}] for delivery share [{}]", fileNodeUuid, deliveryShare.getUuid());
            return new ClaimFile.Result.Claimed();

        }

        return new ClaimFile.Result.Rejected(RejectionCode.FILE_DOES_NOT_EXIST.name());
    }

    /**
     * Publishes an upload-finished event for a delivery-share file on behalf of the share's creator.
     */
    private void publishUploadFinished(String creatorUuid, String fileNodeUuid, long uploadSizeInBytes) {
        // The creator UUID comes from the share, so the event is attributed to the sender rather
        // than to whoever made the upload request.
        IUser creator = findUserByUuid.findUserByUuid(creatorUuid);
        var event = new DefaultServerEvent("User [" + creatorUuid + "] has finished upload of delivery file [" + fileNodeUuid + "]. Committed bytes: " + uploadSizeInBytes,
            Event.UPLOADFINISHED, EventBaseData.build(creator, (ServletRequestAttributes) RequestContextHolder.getRequestAttributes()));
        serverEventPublisher.publishEvent(event);
    }

    /**
     * Deletes the pending file node of a rejected upload.
     */
    private void removePendingFileNode(String fileNodeUuid) {
        fileNodeRepository.deleteByUuid(fileNodeUuid);
    }

    // Builds the segments of a fully transferred ranged storage slot with {@link DeliveryFileTransferSize}.
    private static Set<Segment> rangedSegmentsOfSingleSlot(String slotUuid, long plaintextSize) {
        // Every segment starts at its index times the fixed wire segment size, so segment 2 begins
        // at 2 * WIRE_SEGMENT_SIZE_IN_BYTE; the int index is widened to long in that product, so
        // large files do not overflow the offset.
        long wireSize = DeliveryFileTransferSize.WIRE_SEGMENT_SIZE_IN_BYTE;
        // LinkedHashSet keeps the segments in index order for saving and binding.
        Set<Segment> segments = new LinkedHashSet<>();
        int count = DeliveryFileTransferSize.segmentCount(plaintextSize);
        for (int i = 0; i < count; i++) {
            // Each segment gets its own plaintext length from the file's total, and its stored
            // content size is the wire length of that plaintext length.
            long length = DeliveryFileTransferSize.plaintextLengthOfSegment(plaintextSize, i);
            long contentSize = DeliveryFileTransferSize.wireLengthOf(length);
            var segment = new Segment(slotUuid, i, length, contentSize);
            segment.setStorageSlotUuid(slotUuid);
            segment.setStorageSlotOffsetInByte(i * wireSize);
            segments.add(segment);
        }
        return segments;
    }

    /**
     * The names, not the constants, are returned to ClaimFile callers, so renaming a constant
     * changes the rejection string they receive.
     */
    enum RejectionCode {
        FILE_DOES_NOT_EXIST, FILE_IS_NOT_CLAIMABLE, UPLOAD_IS_NOT_CLAIMABLE
    }

}
