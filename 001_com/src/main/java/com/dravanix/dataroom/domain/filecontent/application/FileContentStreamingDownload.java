/*
 * Serves a file's content as a streamed HTTP download. Only files whose chunk information is
 * NotChunked are accepted. The bytes are written by DownloadFileContentService when Spring later
 * invokes the response body, after the 200 status and headers have been set. The headers forbid
 * caching, set Content-Disposition from the file name and take the length from the stored file
 * size.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.filecontent.model.DownloadFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.FileContentChunkInformation;
import com.dravanix.dataroom.domain.filecontent.model.FileContentDownloadError;
import com.dravanix.domain.commons.model.OptionalError;
import com.dravanix.user.domain.user.model.SecutransferUser;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Log4j2
@Service
@AllArgsConstructor
public class FileContentStreamingDownload implements FileContentDownloadService {

    private final DetermineChunkInformationService determineChunkInformationService;
    private final DownloadFileContentService downloadFileContentService;

    @Override
    public ResponseEntity<StreamingResponseBody> download(File file, SecutransferUser downloader, boolean forPreview) {
        // Any file that is not NotChunked is refused with an empty 400 response before any
        // streaming starts.
        FileContentChunkInformation maybeChunkInformation = determineChunkInformationService.determineChunkInformationForFile(file.id());
        if (!(maybeChunkInformation instanceof FileContentChunkInformation.NotChunked)) {
            // Using ChunkedSegments UseCase here, is unsupported!
            return ResponseEntity.badRequest().build();
        }

        // Runs after this method has returned and the 200 response is set up, so a download error
        // can only be logged here. A client disconnect counts as expected and is logged at info
        // level.
        StreamingResponseBody responseBody = (outputStream) -> {
            try {
                Optional<FileContentDownloadError> downloadError = downloadFileContentService.downloadFileContent(file, downloader, outputStream, forPreview);
                if (OptionalError.hasFailed(downloadError)) {
                    FileContentDownloadError error = OptionalError.getFailure(downloadError);
                    if (error == FileContentDownloadError.CLIENT_DISCONNECTED) {
                        log.info("Client disconnected while streaming file content of file with id {}", file.id().toString());
                    } else {
                        log.error("Streaming file content of file with id {} failed, received error {}!", file.id().toString(), error.getErrorCode());
                    }
                }
            } catch (Exception ex) {
                // Only the exception's class name is logged before it is rethrown, so the
                // container still sees the streaming abort.
                log.warn("Streaming download of file [{}] aborted: {}", file.id().toString(), ex.getClass().getSimpleName());
                throw ex;
            }
        };
        return ResponseEntity
            .ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, createContentDisposition(file.getFileInformation().getName()))
            .header(HttpHeaders.CACHE_CONTROL, DownloadCacheControl.NO_STORE)
            .header(HttpHeaders.PRAGMA, "no-cache")
            .header(HttpHeaders.EXPIRES, "0")
            .contentType(MediaType.APPLICATION_OCTET_STREAM)
            .contentLength(file.getFileInformation().getSize().getSizeInByte())
            .body(responseBody);
    }

}
