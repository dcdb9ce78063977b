/*
 * Tracks the lifecycle of stored file content by turning domain events into file nodes, segments
 * and storage slots. trigger picks a handler by the event's runtime type, builds the resulting
 * FileContent state and then publishes the same event. Only allocation, upload failure and
 * deletion write to the repositories or storage; the other events just build a state object from
 * the event's own fields. Lookups follow file id to file node, to the segment at index 0, to the
 * storage slot UUID. The file's domain type then decides which FileContent state is returned.
 */
package com.dravanix.dataroom.domain.filecontent.infrastructure;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static io.vavr.Predicates.instanceOf;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dataroom.domain.file.model.AccessibleFile;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.FileIntendedForSharing;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.file.model.UploadedFile;
import com.dravanix.dataroom.domain.filecontent.model.AllocatableFileContent;
import com.dravanix.dataroom.domain.filecontent.model.AllocatedFileContent;
import com.dravanix.dataroom.domain.filecontent.model.ByteSize;
import com.dravanix.dataroom.domain.filecontent.model.DeletedFileContent;
import com.dravanix.dataroom.domain.filecontent.model.DownloadableFileContent;
import com.dravanix.dataroom.domain.filecontent.model.FileContent;
import com.dravanix.dataroom.domain.filecontent.model.FileContentAllocated;
import com.dravanix.dataroom.domain.filecontent.model.FileContentAllocationFailed;
import com.dravanix.dataroom.domain.filecontent.model.FileContentAllocationRequested;
import com.dravanix.dataroom.domain.filecontent.model.FileContentDeleted;
import com.dravanix.dataroom.domain.filecontent.model.FileContentDownloaded;
import com.dravanix.dataroom.domain.filecontent.model.FileContentDownloadedForPreview;
import com.dravanix.dataroom.domain.filecontent.model.FileContentEvent;
import com.dravanix.dataroom.domain.filecontent.model.FileContentFinalized;
import com.dravanix.dataroom.domain.filecontent.model.FileContentStorageSlotId;
import com.dravanix.dataroom.domain.filecontent.model.FileContentUploadFailed;
import com.dravanix.dataroom.domain.filecontent.model.FileContentUploadStarted;
import com.dravanix.dataroom.domain.filecontent.model.FileContentUploaded;
import com.dravanix.dataroom.domain.filecontent.model.FileContents;
import com.dravanix.dataroom.domain.filecontent.model.FileNodes;
import com.dravanix.dataroom.domain.filecontent.model.OrphanedFileContent;
import com.dravanix.dataroom.domain.filecontent.model.ReviewableFileContent;
import com.dravanix.dataroom.domain.filecontent.model.UploadableFileContent;
import com.dravanix.dataroom.domain.filecontent.model.UploadedFileContent;
import com.dravanix.dataroom.domain.filecontent.model.UserFileContentStorageUsage;
import com.dravanix.dataroom.domain.filecontent.model.UserFileContentStorageUsageInSecuRooms;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.server.manager.quota.IQuotaManager;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Segment;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.storage.Storage;
import com.dravanix.storage.exception.StorageAllocationException;
import com.dravanix.storage.exception.StorageDeleteException;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds a package-private constructor taking the nine collaborators in field order. The
 * class keeps no mutable state of its own beyond them.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FileContentDatabaseRepository extends BaseFileContentDatabaseRepository implements FileContents, FileNodes {

    private final Files files;
    private final IUserRepository userRepository;
    private final IQuotaManager quotaManager;
    private final IConfigManager configManager;
    private final IFileNodeRepository fileNodeRepository;
    private final ISegmentRepository segmentRepository;
    private final IStorageManager storageManager;
    private final DomainEventPublisher domainEventPublisher;
    private final Storage storage;

    /**
     * Describes the whole file as one segment, passing the byte count for both size arguments, so
     * a 1024-byte file gives 1024 twice. The node UUID goes into the position that
     * retrieveCorrespondingSegment later matches as the deliverable UUID, together with index 0.
     */
    private Segment createCorrespondingSegment(final String fileNodeUuid, final FileSize fileSize) {
        return new Segment(fileNodeUuid, 0, fileSize.getSizeInByte(), fileSize.getSizeInByte());
    }

    private FileContent deleteFileContent(final FileContentDeleted fileContentDeleted) {
        return deleteFileContent(fileContentDeleted.atStorageSlotId(), fileContentDeleted.forFileId());
    }

    private FileContent deleteFileContent(final FileContentUploadFailed fileContentUploadFailed) {
        return deleteFileContent(fileContentUploadFailed.atStorageSlotId(), fileContentUploadFailed.forFileId());
    }

    /**
     * Clears storage first and then removes the database rows. If no segment references the slot,
     * only storage is touched. The result is a DeletedFileContent whether or not rows were found.
     */
    private FileContent deleteFileContent(final FileContentStorageSlotId storageSlotId, final FileId fileId) {
        deleteSlot(storageSlotId);

        // Segments carry the slot UUID as a string, as set in registerAllocatedFileContent. Their
        // deliverable UUID is the file node UUID, which is how the node is found for deletion.
        final Optional<Segment> segmentOptional = segmentRepository.findByStorageSlotUuid(storageSlotId.getId().toString());
        if (segmentOptional.isPresent()) {
            final Segment segment = segmentOptional.get();
            fileNodeRepository.deleteByUuid(segment.getDeliverableUuid());
            segmentRepository.delete(segment);
        }

        return DeletedFileContent.from(storageSlotId, fileId);
    }

    /**
     * When storage.discardFile reports nothing discarded (an empty result), the storage manager is
     * not asked to delete anything.
     */
    private void deleteSlot(final FileContentStorageSlotId storageSlotId) {
        if (storage.discardFile(StoredFileId.from(storageSlotId.getId())).isEmpty()) {
            return;
        }

        try {
            // A StorageDeleteException becomes an unchecked IllegalStateException. It escapes
            // trigger before the event is published, and Spring's default rollback for runtime
            // exceptions undoes the surrounding transaction.
            storageManager.delete(storageSlotId.getId().toString());
        } catch (final StorageDeleteException storageDeleteException) {
            throw new IllegalStateException("Storage is locked!", storageDeleteException);
        }
    }

    @Override
    public Optional<FileContent> findForFile(final FileId fileId) {
        final Optional<FileContentStorageSlotId> slotOptional = retrieveFileContentStorageSlot(fileId);

        if (slotOptional.isEmpty()) {
            return Optional.empty();
        }

        final FileContentStorageSlotId id = slotOptional.get();
        return Optional.of(files.findById(fileId)
                .map(file -> Match(file).of(Case($(instanceOf(FileIntendedForSharing.class)),
                                sharing -> AllocatedFileContent.from(id, sharing.id(), sharing.getFileInformation().getSize(), sharing.getFileInformation().getSharer())),
                        Case($(instanceOf(UploadedFile.class)),
                                uploadedFile -> UploadedFileContent.from(id, uploadedFile.id(), uploadedFile.getFileInformation().getSize())),
                        Case($(instanceOf(AccessibleFile.class)),
                                accessibleFile -> DownloadableFileContent.from(id, accessibleFile.id(), accessibleFile.getFileInformation().getSize())),
                        Case($(),
                                otherFile -> OrphanedFileContent.from(id, otherFile.id()))))
                .orElse(OrphanedFileContent.from(id, fileId)));
    }

    @Override
    public Optional<FileContent> findForFileInReview(final FileId fileId) {
        final Optional<FileContentStorageSlotId> slotOptional = retrieveFileContentStorageSlot(fileId);
        if (slotOptional.isEmpty()) {
            return Optional.empty();
        }

        final FileContentStorageSlotId id = slotOptional.get();
        final Optional<File> fileOptional = files.findById(fileId);

        if (fileOptional.isPresent() && (fileOptional.get() instanceof FileIntendedForSharing || fileOptional.get() instanceof UploadedFile)) {
            return Optional.of(ReviewableFileContent.from(id, fileOptional.get().id(), fileOptional.get().getFileInformation().getSize()));
        }

        return Optional.of(OrphanedFileContent.from(id, fileId));
    }

    /**
     * The usage figure is computed entirely by UserFileContentStorageUsageInSecuRooms from the
     * user, quota and config sources.
     */
    public UserFileContentStorageUsage findStorageUsageByUser(final SecutransferUserId secutransferUserId) {
        return UserFileContentStorageUsageInSecuRooms.from(userRepository, quotaManager, configManager, secutransferUserId);
    }

    /**
     * The storage manager reports a shortfall by throwing StorageAllocationException, which is
     * turned into false. Any other exception still propagates.
     */
    public boolean hasSystemStorageLeftFor(final ByteSize size) {
        try {
            storageManager.checkStorageQuota(size.getSizeInByte());
            return true;
        } catch (final StorageAllocationException e) {
            return false;
        }
    }

    /**
     * Allocation requests only produce a state object. No node or segment exists until a
     * FileContentAllocated event arrives and reaches registerAllocatedFileContent.
     */
    private AllocatableFileContent handle(final FileContentAllocationRequested fileContentAllocationRequested) {
        return AllocatableFileContent.from(fileContentAllocationRequested.atStorageSlotId(),
                fileContentAllocationRequested.forFileId(),
                fileContentAllocationRequested.getFileSize(),
                SecutransferUserId.from(fileContentAllocationRequested.getBySharerId()),
                fileContentAllocationRequested.getFileId());
    }

    private FileContent handle(final FileContentUploadStarted fileContentUploadStarted) {
        return UploadableFileContent.from(fileContentUploadStarted.atStorageSlotId(),
                fileContentUploadStarted.forFileId(),
                fileContentUploadStarted.getFileSize());
    }

    private FileContent handle(final FileContentUploaded fileContentUploaded) {
        return UploadedFileContent.from(fileContentUploaded.atStorageSlotId(),
                fileContentUploaded.forFileId(),
                fileContentUploaded.getFileSize());
    }

    private FileContent handle(final FileContentFinalized fileContentFinalized) {
        return DownloadableFileContent.from(fileContentFinalized.atStorageSlotId(),
                fileContentFinalized.forFileId(),
                fileContentFinalized.getFileSize());
    }

    /**
     * Downloads map back to DownloadableFileContent, so the content stays downloadable. The size
     * comes from the downloaded file's information rather than from the event.
     */
    private FileContent handle(final FileContentDownloaded fileContentDownloaded) {
        return DownloadableFileContent.from(fileContentDownloaded.atStorageSlotId(),
                fileContentDownloaded.forFileId(),
                fileContentDownloaded.getFile().getFileInformation().getSize());
    }

    private FileContent handle(final FileContentDownloadedForPreview fileContentDownloaded) {
        return DownloadableFileContent.from(fileContentDownloaded.atStorageSlotId(),
                fileContentDownloaded.forFileId(),
                fileContentDownloaded.getFile().getFileInformation().getSize());
    }

    /**
     * A failed allocation is reported as deleted without calling storage or either repository.
     */
    private FileContent handle(final FileContentAllocationFailed fileContentAllocationFailed) {
        return DeletedFileContent.from(fileContentAllocationFailed.atStorageSlotId(),
                fileContentAllocationFailed.forFileId());
    }

    /**
     * The file node is saved before the segment so that its UUID can link the two. Both rows are
     * needed by retrieveFileContentStorageSlot, so without either one the content can no longer be
     * found by file id.
     */
    private AllocatedFileContent registerAllocatedFileContent(final FileContentAllocated fileContentAllocated) {
        //create file node and save
        final FileNode node = createCorrespondingFileNode(fileContentAllocated.forFileId(),
                fileContentAllocated.getFileSize(),
                SecutransferUserId.from(fileContentAllocated.getBySharerId()),
                fileContentAllocated.getFileId(),
                fileContentAllocated.getWhen());
        fileNodeRepository.save(node);

        //create segment and save
        final Segment segment = createCorrespondingSegment(node.getUuid(), fileContentAllocated.getFileSize());
        // The slot id is kept as a string. retrieveFileContentStorageSlot parses it back with
        // UUID.fromString, and deleteFileContent searches segments by this exact string.
        segment.setStorageSlotUuid(fileContentAllocated.getAtStorageSlotId().toString());
        segmentRepository.save(segment);

        return AllocatedFileContent.from(fileContentAllocated.atStorageSlotId(),
                fileContentAllocated.forFileId(),
                fileContentAllocated.getFileSize(),
                SecutransferUserId.from(fileContentAllocated.getBySharerId()));
    }

    @Override
    public Optional<FileNode> retrieveCorrespondingFileNode(final FileId fileId) {
        // Delegates to the base class lookup, passing this instance's file node repository.
        return retrieveCorrespondingFileNode(this.fileNodeRepository, fileId);
    }

    @Override
    @Transactional
    public Optional<FileNode> retrieveFileNodeWithSegmentForReview(final FileId fileId) {
        final Optional<FileNode> fileNodeOptional = retrieveCorrespondingFileNode(fileId);
        fileNodeOptional.ifPresent(fileNode ->
                fileNode.attachSegmentToSecuRoomFileNode(retrieveCorrespondingSegment(fileNode.getUuid()).orElseThrow(IllegalStateException::new)));
        return fileNodeOptional;
    }

    private Optional<Segment> retrieveCorrespondingSegment(final String fileNodeUuid) {
        // The segment repository signals absence with null, so the result is wrapped instead of
        // being passed on directly.
        return Optional.ofNullable(segmentRepository.findByDeliverableUuidAndSegmentIndex(fileNodeUuid, 0));
    }

    /**
     * Either missing link, node or segment, gives empty. That is what makes findForFile and
     * findForFileInReview return empty.
     */
    private Optional<FileContentStorageSlotId> retrieveFileContentStorageSlot(final FileId fileId) {
        final Optional<FileNode> fileNodeOptional = retrieveCorrespondingFileNode(fileId);
        if (fileNodeOptional.isEmpty()) {
            return Optional.empty();
        }

        final Optional<Segment> segmentOptional = retrieveCorrespondingSegment(fileNodeOptional.get().getUuid());
        if (segmentOptional.isEmpty()) {
            return Optional.empty();
        }

        // UUID.fromString throws IllegalArgumentException if the stored slot string is not a valid
        // UUID.
        return Optional.of(FileContentStorageSlotId.from(UUID.fromString(segmentOptional.get().getStorageSlotUuid())));
    }

    @Override
    @Transactional
    public FileContent trigger(final FileContentEvent fileContentEvent) {
        final FileContent content = Match(fileContentEvent).of(Case($(instanceOf(FileContentAllocationRequested.class)), this::handle),
                Case($(instanceOf(FileContentAllocated.class)), this::registerAllocatedFileContent),
                Case($(instanceOf(FileContentAllocationFailed.class)), this::handle),
                Case($(instanceOf(FileContentUploadStarted.class)), this::handle),
                Case($(instanceOf(FileContentUploaded.class)), this::handle),
                Case($(instanceOf(FileContentFinalized.class)), this::handle),
                Case($(instanceOf(FileContentUploadFailed.class)), this::deleteFileContent),
                Case($(instanceOf(FileContentDeleted.class)), this::deleteFileContent),
                Case($(instanceOf(FileContentDownloaded.class)), this::handle),
                Case($(instanceOf(FileContentDownloadedForPreview.class)), this::handle));

        // Publication happens only after the handler succeeds, so a failing handler leaves the
        // event unpublished. The original event is published, not the resulting content.
        domainEventPublisher.publish(fileContentEvent);

        return content;
    }

}
