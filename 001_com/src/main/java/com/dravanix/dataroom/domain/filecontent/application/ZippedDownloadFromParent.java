/*
 * Writes content of a parent (a data room or folder) as a zip into the given stream, the entries
 * named by their path below the parent; the answer is the finished zip stream or why it failed.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.filecontent.application.model.ZippedDownloadInput;
import com.dravanix.dataroom.domain.filecontent.model.FileContentDownloadError;
import com.dravanix.user.domain.user.model.SecutransferUser;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public interface ZippedDownloadFromParent {

    /**
     * Only the listed files and folders directly below the parent (folders with their content).
     */
    Either<FileContentDownloadError, ZipArchiveOutputStream> zippedDownloadSelected(ZippedDownloadInput input, SecutransferUser downloader,
                                                                                  OutputStream stream, Collection<UUID> contentIds) throws IOException;

    /**
     * Everything below the parent except the listed files and folders.
     */
    Either<FileContentDownloadError, ZipArchiveOutputStream> zippedDownloadAllExcept(ZippedDownloadInput input, SecutransferUser downloader,
                                                                                   OutputStream stream, Collection<UUID> exceptContentIds) throws IOException;
}
