/*
 * Starts the upload of a file's content, whole or chunk by chunk, and stores the chunks. Only the
 * sharer of a file that waits for its content may upload it. A chunk starts at a multiple of the
 * chunk size; it fills the part of the storage slot's multipart upload that its offset names, and
 * the last missing part completes the upload.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.FileIntendedForSharing;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.domain.commons.model.ChunkOffset;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.storage.IStorage;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

/**
 * One bean implements three service interfaces. Calls through any of them reach the same instance
 * and share the monitor locked in uploadFileContent.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class FileContentUploading implements StartFileContentUploadingService, StartFileContentChunkUploadingService,
        UploadFileContentChunkService {

    private final Files files;
    private final FileContents fileContents;
    /**
     * Chunked uploads are registered by storage slot, each with its upload id, chunk size and file
     * size. An entry stays until the last part completes the multipart upload and removes it.
     */
    private final ChunkedFileContents chunkedFileContents;
    private final IStorageManager storageManager;

    @Override
    public Either<FileContentUploadError, UploadableFileContent> startFileContentUploading(FileId fileId, SecutransferUserId uploader) {
        // Only content still in the allocated state can start. Triggering FileContentUploadStarted
        // returns the new state, which is cast to UploadableFileContent. A missing file, a file in
        // the wrong state, another sharer or the wrong content state all map to
        // FILE_COULD_NOT_BE_FOUND.
        return allocatedContentOf(fileId, uploader)
                .<Either<FileContentUploadError, UploadableFileContent>>map(content -> Either.right((UploadableFileContent) fileContents.trigger(
                        FileContentUploadStarted.from(content.getAtStorageSlotId(), fileId, content.getOfSize()))))
                .orElse(Either.left(FileContentUploadError.FILE_COULD_NOT_BE_FOUND));
    }

    @Override
    public Either<FileContentChunkUploadError, UploadableFileContentChunk> startChunkUploading(FileId fileId, ChunkOffset chunkOffset,
                                                                                             SecutransferUserId uploader) {
        // Content with no chunk registration (not chunked, or already completed) also counts as
        // not found.
        Optional<ChunkedFileContent> chunked = allocatedContentOf(fileId, uploader)
                .flatMap(content -> chunkedFileContents.findBy(content.getAtStorageSlotId()));
        if (chunked.isEmpty()) {
            return Either.left(FileContentChunkUploadError.FILE_COULD_NOT_BE_FOUND);
        }
        ChunkedFileContent content = chunked.get();
        long offset = chunkOffset.getOffset();
        // The offset must be a multiple of the chunk size and below the file size. Math.max(1,
        // ...) lets offset 0 through for an empty file. Example: with 4 MiB chunks and a 10 MiB
        // file, offsets 0, 4 and 8 MiB pass, while 5 and 12 MiB fail.
        if (offset % content.getChunkSizeInByte() != 0 || offset >= Math.max(1, content.getFileSizeInByte())) {
            return Either.left(FileContentChunkUploadError.INVALID_CHUNK_OFFSET);
        }
        // The last chunk gets the remainder: for the 10 MiB file at offset 8 MiB, min(4, 2) gives
        // 2 MiB. An empty file gets size 0.
        long size = Math.min(content.getChunkSizeInByte(), content.getFileSizeInByte() - offset);
        return Either.right(UploadableFileContentChunk.from(content.getStorageSlotId(), fileId, chunkOffset, new FileSize(size)));
    }

    @Override
    public Either<FileContentChunkUploadError, UploadableFileContentChunk> uploadFileContent(UploadableFileContentChunk chunk, InputStream content) {
        // Only the registration is looked up here; the sharer and offset were checked when the
        // chunk was started.
        Optional<ChunkedFileContent> chunked = chunkedFileContents.findBy(chunk.getAtStorageSlotId());
        if (chunked.isEmpty()) {
            return Either.left(FileContentChunkUploadError.FILE_COULD_NOT_BE_FOUND);
        }
        ChunkedFileContent upload = chunked.get();
        try {
            // Part numbers start at 1, so offset 8 MiB with 4 MiB chunks is part 3.
            int partNumber = (int) (chunk.getAtOffset().getOffset() / upload.getChunkSizeInByte()) + 1;
            // The part is uploaded outside the lock, so several chunks can stream at once. Sending
            // the same offset again reuses the same part number.
            storageManager.uploadPart(upload.getStorageSlotId().getId(), upload.getUploadId(), partNumber, content, chunk.getOfSize().getSizeInByte());
            // The lock makes the check, list, complete and deregister sequence one step per
            // instance. Two requests that finish the last parts together therefore complete the
            // upload only once.
            synchronized (this) {
                // another request may already have completed the upload, this part included
                List<IStorage.UploadPart> parts = chunkedFileContents.findBy(upload.getStorageSlotId()).isPresent()
                        ? storageManager.listUploadParts(upload.getStorageSlotId().getId(), upload.getUploadId()) : List.of();
                // Completion is decided by comparing the listed part count with numberOfChunks.
                if (parts.size() == upload.numberOfChunks()) {
                    storageManager.completeMultipartUpload(upload.getStorageSlotId().getId(), upload.getUploadId(), upload.getFileSizeInByte(),
                            parts.stream().sorted(Comparator.comparingInt(IStorage.UploadPart::partNumber)).toList());
                    // Deregistering inside the lock means any later request finds no entry and
                    // lists no parts.
                    chunkedFileContents.delete(upload.getStorageSlotId());
                    // The event carries the full file size, not the size of this chunk.
                    fileContents.trigger(FileContentUploaded.from(upload.getStorageSlotId(), chunk.getForFileId(), new FileSize(upload.getFileSizeInByte())));
                }
            }
        } catch (RuntimeException e) {
            // Storage or registry failures are logged with offset and file id and reported as
            // UPLOAD_FAILED. No failure event is triggered, and the registration stays in place.
            log.error("Storing the chunk at {} of file {} failed", chunk.getAtOffset().getOffset(), chunk.getForFileId(), e);
            return Either.left(FileContentChunkUploadError.UPLOAD_FAILED);
        }
        return Either.right(chunk);
    }

    /**
     * Returns the content only when the file exists, is intended for sharing, was shared by this
     * uploader, and its content is still allocated; otherwise it returns empty.
     */
    private Optional<AllocatedFileContent> allocatedContentOf(FileId fileId, SecutransferUserId uploader) {
        Optional<File> file = files.findById(fileId);
        if (file.isEmpty() || !(file.get() instanceof FileIntendedForSharing)
                || !file.get().getFileInformation().getSharer().equals(uploader)) {
            return Optional.empty();
        }
        return fileContents.findForFile(fileId).filter(AllocatedFileContent.class::isInstance).map(AllocatedFileContent.class::cast);
    }
}
