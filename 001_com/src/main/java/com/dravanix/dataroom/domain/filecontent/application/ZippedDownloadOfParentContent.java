/*
 * Writes the content below a data room or folder into a zip archive: its accessible files, and its
 * available folders with everything in them, each under the path of its folder. The selection
 * applies to what lies directly below the parent.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.filecontent.application.model.ZippedDownloadInput;
import com.dravanix.dataroom.domain.filecontent.model.DownloadFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.FileContentDownloadError;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.domain.commons.model.FileSystemCompatibleName;
import com.dravanix.user.domain.user.model.SecutransferUser;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.springframework.stereotype.Service;

/**
 * Writes files before folders at each level and recurses into folders, applying the caller's
 * selection only to the top level.
 */
@Service
@RequiredArgsConstructor
public class ZippedDownloadOfParentContent implements ZippedDownloadFromParent {

    private final ContentRetriever contentRetriever;
    private final DownloadFileContentService downloadFileContentService;

    @Override
    public Either<FileContentDownloadError, ZipArchiveOutputStream> zippedDownloadSelected(ZippedDownloadInput input, SecutransferUser downloader,
                                                                                         OutputStream stream, Collection<UUID> contentIds) throws IOException {
        // Only ids in the list pass, so an empty list produces a zip that has no entries.
        return zip(input, downloader, stream, contentIds::contains);
    }

    @Override
    public Either<FileContentDownloadError, ZipArchiveOutputStream> zippedDownloadAllExcept(ZippedDownloadInput input, SecutransferUser downloader,
                                                                                          OutputStream stream, Collection<UUID> exceptContentIds) throws IOException {
        // A null or empty exclusion list lets every id pass, so the whole parent is zipped.
        return zip(input, downloader, stream, id -> exceptContentIds == null || !exceptContentIds.contains(id));
    }

    private Either<FileContentDownloadError, ZipArchiveOutputStream> zip(ZippedDownloadInput input, SecutransferUser downloader, OutputStream stream,
                                                                       Predicate<UUID> selected) throws IOException {
        // The close shield lets zip.close() write the archive's central directory without closing
        // the caller's stream, which stays open for the caller to finish.
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(CloseShieldOutputStream.wrap(stream));
        Optional<FileContentDownloadError> error = addContent(zip, input.dataroomContentPath().getPath(), input.parent().asParentId(), downloader, selected);
        // On an error the archive is not closed, and only the error is returned.
        if (error.isPresent()) {
            return Either.left(error.get());
        }
        // Closing here finishes the archive; it is the step that makes the written bytes a
        // complete zip.
        zip.close();
        return Either.right(zip);
    }

    /**
     * Returns the first download error met, which stops the walk at once, or empty once every
     * selected file and folder below this parent has been written. Entry names are built from
     * path, so each recursion level adds one folder name.
     */
    private Optional<FileContentDownloadError> addContent(ZipArchiveOutputStream zip, String path, ParentId parentId, SecutransferUser downloader,
                                                          Predicate<UUID> selected) throws IOException {
        for (File file : contentRetriever.getAllSharedAndAccessibleFiles(parentId)) {
            if (selected.test(file.id().getId())) {
                // Example: path "Projects" and file "plan.pdf" give the entry "Projects/plan.pdf".
                // Two files whose compatible names coincide give two entries with the same name.
                zip.putArchiveEntry(new ZipArchiveEntry(path + "/" + FileSystemCompatibleName.from(file.getFileInformation().getName()).getName()));
                // The zip is wrapped again so that anything the download service closes leaves the
                // zip and its open entry usable.
                Optional<FileContentDownloadError> error = downloadFileContentService.downloadFileContent(file, downloader, CloseShieldOutputStream.wrap(zip), false);
                if (error.isPresent()) {
                    return error;
                }
                // The entry must be closed before the next putArchiveEntry can start.
                zip.closeArchiveEntry();
            }
        }
        for (Folder folder : contentRetriever.getAllAvailableFolders(parentId.getRawParentId().getId())) {
            if (selected.test(folder.getId().getId())) {
                String folderPath = path + "/" + FileSystemCompatibleName.from(folder.getName().getName()).getName();
                // The trailing slash marks a directory entry, so a folder appears in the archive
                // even when nothing is written below it.
                zip.putArchiveEntry(new ZipArchiveEntry(folderPath + "/"));
                zip.closeArchiveEntry();
                // Everything inside a selected folder is included, because the nested call passes
                // a selection that accepts every id.
                Optional<FileContentDownloadError> error = addContent(zip, folderPath, folder.asParentId(), downloader, id -> true);
                if (error.isPresent()) {
                    return error;
                }
            }
        }
        return Optional.empty();
    }
}
