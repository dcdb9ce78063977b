/*
 * Streams a file's content from storage to a user who may download it, and records the download.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.storage.exception.StorageClientDisconnectedException;
import com.dravanix.storage.exception.StorageReadException;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import io.vavr.control.Either;

import java.io.OutputStream;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes the four final fields in declaration order. The class
 * has no stereotype annotation, so whatever code creates it must supply them.
 */
@RequiredArgsConstructor
public class DownloadFileContentService {

    private final CheckFileDownloadableService checkFileDownloadableService;
    private final IStorageManager storageManager;
    private final FileContents fileContents;
    private final SecutransferUsers secutransferUsers;

    /**
     * @return the reason the download failed, empty when the content was written
     */
    public Optional<FileContentDownloadError> downloadFileContent(File file, SecutransferUser downloader, OutputStream outputStream,
                                                                  boolean forPreview) {
        // The downloader must still exist as a user. An unknown id returns ACCESS_DENIED before
        // the file is checked or storage is touched.
        if (secutransferUsers.findBy(downloader.getId()).isEmpty()) {
            return Optional.of(FileContentDownloadError.ACCESS_DENIED);
        }
        // The check returns either the error to report (Left) or the downloadable content with its
        // storage slot (Right). A Left is passed on unchanged.
        Either<FileContentDownloadError, DownloadableFileContent> downloadable = checkFileDownloadableService.checkFileDownloadable(file, downloader.getId());
        if (downloadable.isLeft()) {
            return Optional.of(downloadable.getLeft());
        }
        // Calling toString on the slot id gives the bare uuid text, which is the key handed to
        // storageManager.read.
        FileContentStorageSlotId slot = downloadable.get().getAtStorageSlotId();
        try {
            // Bytes go straight into the caller's stream, so part of the content may already be
            // sent when a read fails. The stream is not closed here.
            storageManager.read(slot.toString(), outputStream);
        } catch (StorageClientDisconnectedException e) {
            // A client disconnect is reported apart from other read failures. Neither case records
            // a download.
            return Optional.of(FileContentDownloadError.CLIENT_DISCONNECTED);
        } catch (StorageReadException e) {
            return Optional.of(FileContentDownloadError.READ_FAILED);
        }
        // The event is triggered only after a complete read, so an interrupted transfer is never
        // counted. The forPreview flag picks the event type.
        fileContents.trigger(forPreview
                ? FileContentDownloadedForPreview.from(slot, file.id(), file, downloader.getId())
                : FileContentDownloaded.from(slot, file.id(), file, downloader.getId()));
        return Optional.empty();
    }
}
