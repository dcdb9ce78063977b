/*
 * Builds a streamed ZIP download response for a dataroom or one of its folders. The two public
 * methods differ only in the DownloadAction lambda they pass to download. download first derives
 * the archive input (parent, content path and file name) and answers 404 if that fails.
 * buildResponse then fixes a 200 status and the headers, and wraps the action in a
 * StreamingResponseBody. The action runs only when the framework writes the body, so a failure
 * there is only logged and cannot change the status chosen earlier.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.dataroom.model.Dataroom;
import com.dravanix.dataroom.domain.dataroom.model.DataroomDomainError;
import com.dravanix.dataroom.domain.dataroom.model.DataroomDomainErrorCode;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.dataroom.domain.dataroomcontent.model.DataroomContentPath;
import com.dravanix.dataroom.domain.dataroomcontent.model.DataroomContentPathResolver;
import com.dravanix.dataroom.domain.filecontent.application.model.ZippedDownloadInput;
import com.dravanix.dataroom.domain.filecontent.model.ConstructZippedFileContentsNameService;
import com.dravanix.dataroom.domain.filecontent.model.FileContentDownloadError;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.domain.commons.model.FileSystemCompatibleName;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.user.domain.user.model.SecutransferUser;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.OutputStream;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Service
@Log4j2
@RequiredArgsConstructor
public class ZippedContentStreamingDownload {

    private final ConstructZippedFileContentsNameService constructZippedFileContentsNameService;
    private final Datarooms datarooms;
    private final DataroomContentPathResolver pathResolver;
    private final ZippedDownloadFromParent zippedDownloadFromParent;

    /**
     * Zips only the listed contentIds found under the parent; the ids are captured by the lambda
     * and used only once streaming starts.
     */
    public ResponseEntity<StreamingResponseBody> downloadItemsFromParent(
            Parent parent,
            SecutransferUser downloader,
            Collection<UUID> contentIds
    ) {
        return download(parent, downloader, (zippedDownloadInput, user, stream) ->
                zippedDownloadFromParent.zippedDownloadSelected(zippedDownloadInput, user, stream, contentIds));
    }

    /**
     * Zips everything under the parent except the listed ids, through the same flow as
     * downloadItemsFromParent.
     */
    public ResponseEntity<StreamingResponseBody> downloadFullParentExcept(
            Parent parent,
            SecutransferUser downloader,
            Collection<UUID> exceptContentIds
    ) {
        return download(parent, downloader, (zippedDownloadInput, user, stream) ->
                zippedDownloadFromParent.zippedDownloadAllExcept(zippedDownloadInput, user, stream, exceptContentIds));
    }

    /**
     * Shared path for both public methods; the caller's choice of content arrives only as
     * downloadAction, so input derivation and headers stay identical for both.
     */
    private ResponseEntity<StreamingResponseBody> download(
            Parent parent,
            SecutransferUser downloader,
            DownloadAction downloadAction
    ) {
        Either<DataroomDomainError, ZippedDownloadInput> zippedDownloadValues = computeZippedDownloadValues(parent);
        // Every failure maps to 404; the only failure computeZippedDownloadValues produces is
        // DATAROOM_DOES_NOT_EXIST, when a folder's containing dataroom cannot be found.
        if (Result.hasFailed(zippedDownloadValues)) {
            log.error(
                    "Failed to compute zipped download values for parent {}: {}",
                    parent.asParentId().getRawParentId().getId(),
                    Result.getFailure(zippedDownloadValues).getReason()
            );
            return ResponseEntity.notFound().build();
        }
        return buildResponse(parent, Result.getSuccess(zippedDownloadValues), downloader, downloadAction);
    }

    private ResponseEntity<StreamingResponseBody> buildResponse(
            Parent parent,
            ZippedDownloadInput zippedDownloadInput,
            SecutransferUser downloader,
            DownloadAction downloadAction
    ) {
        ResponseEntity.BodyBuilder bodyBuilder = ResponseEntity.ok();
        // Deferred work: the lambda captures parent, input, downloader and action, and receives
        // the response output stream only when the body is written.
        StreamingResponseBody streamingResponseBody = stream -> {
            log.debug(
                    "Starting ZIP stream generation for parent {} by user {}",
                    parent.asParentId().getRawParentId().getId(),
                    downloader.getId()
            );
            Either<FileContentDownloadError, ZipArchiveOutputStream> result = downloadAction.execute(
                    zippedDownloadInput,
                    downloader,
                    stream
            );
            // An error result is only logged with its code; nothing here alters the response,
            // whose status and headers were already fixed when it was built.
            if (Result.hasFailed(result)) {
                String errorCode = Result.getFailure(result).getErrorCode();
                log.error("Streaming zipped file contents failed for parent {} by user {}, received error {}!", parent.asParentId().getRawParentId().getId(), downloader.getId(), errorCode);
            } else {
                ZipArchiveOutputStream zipArchiveOutputStream = Result.getSuccess(result);
                // Total bytes the archive stream has written to the response, logged as the size
                // of the download.
                long bytesWritten = zipArchiveOutputStream.getBytesWritten();
                log.info(
                        "Successfully completed zipped download for parent {} by user {}, bytes written: {}",
                        parent.asParentId().getRawParentId().getId(),
                        downloader.getId(),
                        bytesWritten
                );
            }
        };
        // The name is stamped with the UTC time at which the response is built, not the time
        // streaming begins.
        FileSystemCompatibleName fileName = constructZippedFileContentsNameService.constructZippedFileContentsNameByParent(parent, OffsetDateTime.now(ZoneOffset.UTC));
        return bodyBuilder
                .header(HttpHeaders.CONTENT_DISPOSITION, constructZippedFileContentsNameService.createContentDisposition(fileName))
                .header(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, max-age=0, must-revalidate")
                .header(HttpHeaders.PRAGMA, "no-cache")
                .header(HttpHeaders.EXPIRES, "0")
                .header(HttpHeaders.CONTENT_TYPE, "application/zip")
                .body(streamingResponseBody);
    }

    private Either<DataroomDomainError, ZippedDownloadInput> computeZippedDownloadValues(
            Parent parent
    ) {
        FileSystemCompatibleName fileName;
        DataroomContentPath dataroomContentPath;
        // Only Folder is matched explicitly; any other parent is cast to Dataroom in the default
        // branch.
        switch (parent) {
            case Folder folder -> {
                // A folder's archive is named after the dataroom that contains it
                Optional<Dataroom> dataroom = datarooms.findBy(folder.getContainingDataroomId());
                if (dataroom.isEmpty()) {
                    return Either.left(DataroomDomainError.from(DataroomDomainErrorCode.DATAROOM_DOES_NOT_EXIST));
                }
                fileName = dataroom.get().getName();
                // A folder's content path comes from the resolver by folder id, while its archive
                // name is still the dataroom's name.
                dataroomContentPath = pathResolver.resolvePathFor(folder.getId());
            }
            default -> {
                Dataroom dataroom = ((Dataroom) parent);
                // A dataroom's content path is built from its own name.
                dataroomContentPath = DataroomContentPath.from(dataroom.getName().getName()).get();
                fileName = dataroom.getName();
            }
        }
        return Result.success(new ZippedDownloadInput(parent, dataroomContentPath, fileName));
    }

    /**
     * Lets both public methods plug their selection logic into the shared flow; it may throw
     * IOException because it writes to the response stream.
     */
    @FunctionalInterface
    private interface DownloadAction {
        Either<FileContentDownloadError, ZipArchiveOutputStream> execute(
                ZippedDownloadInput zippedDownloadInput,
                SecutransferUser user,
                OutputStream stream
        ) throws IOException;
    }
}
