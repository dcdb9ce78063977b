/*
 * Handles multipart file-content uploads in two steps on the same request. A prepare step
 * authenticates the user, parses the file id (and for chunks the offset) from the query string,
 * checks that the file's chunking matches the endpoint and stores the started upload in a request
 * attribute. A later create step reads that attribute and builds a WebUploadFileItem whose stream
 * is handed to the upload service through the task executor. The matching prepare call must
 * therefore run first, or the create step throws IllegalStateException. Validation failures
 * surface as exceptions, which communicateError turns into a 400 JSON body.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dataroom.domain.dataroom.model.Dataroom;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.filecontent.model.FileContentChunkInformation;
import com.dravanix.dataroom.domain.filecontent.model.FileContentChunkUploadError;
import com.dravanix.dataroom.domain.filecontent.model.FileContentUploadError;
import com.dravanix.dataroom.domain.filecontent.model.StartFileContentChunkUploadingService;
import com.dravanix.dataroom.domain.filecontent.model.StartFileContentUploadingService;
import com.dravanix.dataroom.domain.filecontent.model.UploadFileContentChunkService;
import com.dravanix.dataroom.domain.filecontent.model.UploadFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.UploadableFileContent;
import com.dravanix.dataroom.domain.filecontent.model.UploadableFileContentChunk;
import com.dravanix.domain.commons.model.ChunkOffset;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.OptionalError;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.server.authentication.IAuthenticationRetriever;
import com.dravanix.server.multipart.WebUploadFileItem;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.MediaType;

@Log4j2
@AllArgsConstructor
public class FileContentMultipartUploadService {

    public static final String DATAROOMS_UPLOADFILE_PATH = "/datarooms/upload/file";
    public static final String DATAROOMS_UPLOADFILE_IN_CHUNKS_PATH = "/datarooms/upload/fileinchunks";
    public static final String UPLOADABLE_FILE_CONTENT_RESULT_ATTRIBUTE = "fileContentResult";

    static final String FILE_ID_PARAMETER = "fileId";
    public static final String CHUNK_OFFSET_PARAMETER = "chunkOffset";

    /**
     * Request attribute keys that carry the started upload from the prepare methods to the
     * matching create methods.
     */
    static final String UPLOADABLE_FILE_CONTENT_ATTRIBUTE = "dataroom.domain.uploadable.file.content";
    static final String UPLOADABLE_FILE_CONTENT_CHUNK_ATTRIBUTE = "dataroom.domain.uploadable.file.content.chunk";

    /**
     * Filled with an error code, for example "unexpected.error" becomes
     * {"error":"unexpected.error"}.
     */
    static final String RESPONSE_ERROR_CONTENT_TEMPLATE = "{\"error\":\"%s\"}";
    static final String UNEXPECTED_ERROR = "unexpected.error";

    /**
     * The lookbehind finds the first "fileId=" in the query string, ignoring case, and captures
     * the following run of letters, digits and hyphens, for example "3f2a-…" out of
     * "a=1&fileId=3f2a-…".
     */
    static final Pattern FILE_ID_EXTRACTOR = Pattern.compile("(?<="+FILE_ID_PARAMETER+"=)(?<"+FILE_ID_PARAMETER+">[a-z0-9-]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Captures the digits after "chunkOffset=", for example "1048576" from "chunkOffset=1048576".
     */
    static final Pattern CHUNK_OFFSET_EXTRACTOR = Pattern.compile("(?<="+CHUNK_OFFSET_PARAMETER+"=)(?<"+CHUNK_OFFSET_PARAMETER+">\\d+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes (500 MiB), the largest file an encrypted dataroom
     * accepts through the unchunked endpoint.
     */
    public static final long MAX_E2EE_UNCHUNKED_FILESIZE = 500 * 1024 * 1024L;

    private final StartFileContentUploadingService startFileContentUploadingService;
    private final StartFileContentChunkUploadingService startFileContentChunkUploadingService;
    private final UploadFileContentService uploadFileContentService;
    private final UploadFileContentChunkService uploadFileContentChunkService;
    private final IConfigManager configManager;
    private final IAuthenticationRetriever authenticationRetriever;
    private final DetermineChunkInformationService determineChunkInformationService;
    private final AsyncTaskExecutor taskExecutor;
    private final Files files;
    private final Datarooms datarooms;

    /**
     * Always answers 400, whatever the exception. Only a FileContentUploadException contributes
     * its own error code; any other exception is reported as UNEXPECTED_ERROR and is logged in
     * full.
     */
    public void communicateError(HttpServletResponse response, Exception ex) throws IOException {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);

        String errorContent = UNEXPECTED_ERROR;
        if (ex instanceof FileContentUploadException fileContentUploadException) {
            errorContent = fileContentUploadException.getError().getErrorCode();
        }

        response.getWriter().println(RESPONSE_ERROR_CONTENT_TEMPLATE.formatted(errorContent));
        log.error("Could not upload file content!", ex);
    }

    /**
     * Requires prepareFileContentUploading to have stored the UploadableFileContent on this
     * request. The stream is sized from that started upload, and its queue capacity and timeout
     * come from configuration.
     */
    public WebUploadFileItem createWebUploadFileItem(String fieldName, String contentTypeHeader, boolean isFormField, String filename, HttpServletRequest request) {
        UploadableFileContent uploadableFileContent = retrieveUploadableFileContent(request);
        MultiPurposeFileContentUploadOutputStream stream = new MultiPurposeFileContentUploadOutputStream(
            uploadableFileContent.getOfSize().getSizeInByte(),
            configManager.findValueInteger("dravanix.multipart.upload.queue.capacity"),
            configManager.findValueLong("dravanix.multipart.upload.operation.timeout.in.seconds"),
            taskExecutor,
            streamToSend -> {
                // Measures how long the upload service call takes, for the log line below.
                StopWatch stopWatch = StopWatch.createStarted();
                // The callback receives the stream the upload service reads from. A failed Either
                // is rethrown as FileContentUploadException so the failure is not lost inside the
                // executor task.
                Either<FileContentUploadError, ?> uploadResult = uploadFileContentService.uploadFileContent(uploadableFileContent, streamToSend);
                if (Result.hasFailed(uploadResult)) {
                    throw new FileContentUploadException(Result.getFailure(uploadResult));
                }
                log.info("Upload helper thread started at {} and took {} ms", stopWatch.getStartTime(), stopWatch.getTime(TimeUnit.MILLISECONDS));
                return null;
            }
        );
        // The declared size is taken from the started upload rather than from the request.
        return new WebUploadFileItem(fieldName, contentTypeHeader, isFormField, filename, -1, null, uploadableFileContent.getOfSize().getSizeInByte(), stream);
    }

    /**
     * Chunked counterpart of createWebUploadFileItem. It requires prepareFileContentChunkUploading
     * on the same request, and the stream is sized to the chunk rather than the whole file.
     */
    public WebUploadFileItem createWebUploadFileItemChunked(String fieldName, String contentTypeHeader, boolean isFormField, String filename, HttpServletRequest request) {
        UploadableFileContentChunk uploadableFileContentChunk = retrieveUploadableFileContentChunked(request);
        MultiPurposeFileContentUploadOutputStream stream = new MultiPurposeFileContentUploadOutputStream(
            uploadableFileContentChunk.getOfSize().getSizeInByte(),
            configManager.findValueInteger("dravanix.multipart.upload.queue.capacity"),
            configManager.findValueLong("dravanix.multipart.upload.operation.timeout.in.seconds"),
            taskExecutor,
            streamToSend -> {
                StopWatch stopWatch = StopWatch.createStarted();
                Either<FileContentChunkUploadError, ?> uploadResult = uploadFileContentChunkService.uploadFileContent(uploadableFileContentChunk, streamToSend);
                if (Result.hasFailed(uploadResult)) {
                    // A failed chunk upload becomes FileContentChunkUploadException carrying the
                    // chunk-specific error.
                    throw new FileContentChunkUploadException(Result.getFailure(uploadResult));
                }
                log.info("Chunked Upload helper thread started at {} and took {} ms", stopWatch.getStartTime(), stopWatch.getTime(TimeUnit.MILLISECONDS));
                return null;
            }
        );
        return new WebUploadFileItem(fieldName, contentTypeHeader, isFormField, filename, -1, null, uploadableFileContentChunk.getOfSize().getSizeInByte(), stream);
    }

    /**
     * Every way of failing (no match, an unparsable or out-of-range number, or rejection by
     * ChunkOffset.from) ends as INVALID_CHUNK_OFFSET.
     */
    private ChunkOffset extractChunkOffset(HttpServletRequest request) {
        Matcher matcher = CHUNK_OFFSET_EXTRACTOR.matcher(request.getQueryString());
        if (!matcher.find()) {
            throw new FileContentChunkUploadException(FileContentChunkUploadError.INVALID_CHUNK_OFFSET);
        }

        Optional<String> chunkOffsetString = Optional.ofNullable(matcher.group(CHUNK_OFFSET_PARAMETER));
        if (chunkOffsetString.isEmpty()) {
            throw new FileContentChunkUploadException(FileContentChunkUploadError.INVALID_CHUNK_OFFSET);
        }

        try {
            // Digits beyond the long range, for example "99999999999999999999", make parseLong
            // throw NumberFormatException, which the catch maps to INVALID_CHUNK_OFFSET.
            Either<?, ChunkOffset> chunkOffset = ChunkOffset.from(Long.parseLong(chunkOffsetString.get()));
            // The validation errors from ChunkOffset.from are replaced by a NumberFormatException,
            // so the single catch below maps them to the same error code. Their detail is
            // discarded.
            return chunkOffset.getOrElseThrow(errors -> new NumberFormatException());
        } catch (NumberFormatException e) {
            throw new FileContentChunkUploadException(FileContentChunkUploadError.INVALID_CHUNK_OFFSET, e);
        }
    }

    /**
     * The pattern accepts any run of letters, digits and hyphens. UUID.fromString then rejects
     * malformed values, for example "fileId=abc", and the resulting IllegalArgumentException
     * becomes INVALID_FILE_ID.
     */
    private FileId extractFileId(HttpServletRequest request) {
        Matcher matcher = FILE_ID_EXTRACTOR.matcher(request.getQueryString());
        if (!matcher.find()) {
            throw new FileContentUploadException(FileContentUploadError.INVALID_FILE_ID);
        }

        Optional<String> fileIdString = Optional.ofNullable(matcher.group(FILE_ID_PARAMETER));
        if (fileIdString.isEmpty()) {
            throw new FileContentUploadException(FileContentUploadError.INVALID_FILE_ID);
        }

        try {
            return FileId.from(UUID.fromString(fileIdString.get()));
        } catch (IllegalArgumentException e) {
            throw new FileContentUploadException(FileContentUploadError.INVALID_FILE_ID, e);
        }
    }

    public boolean isDataroomDomainFileUploadRequest(HttpServletRequest request) {
        // Exact match on the resource path, so both endpoints are told apart only by their full
        // path.
        return DATAROOMS_UPLOADFILE_PATH.equals(RequestUtil.getResourcePath(request));
    }

    public boolean isDataroomDomainFileUploadInChunksRequest(HttpServletRequest request) {
        return DATAROOMS_UPLOADFILE_IN_CHUNKS_PATH.equals(RequestUtil.getResourcePath(request));
    }

    public long maxFileSize() {
        // Evaluated left to right: 500 * 1024 * 1024 = 524,288,000 still fits an int, then
        // multiplying by 1024L gives 536,870,912,000 bytes (500 GiB).
        return 500 * 1024 * 1024 * 1024L;
    }

    /**
     * Checks run in this order: user, file id, chunking, then offset. A missing user is reported
     * as a FileContentUploadException even on the chunk endpoint, and the offset is parsed only
     * after the file is known to be chunked.
     */
    public void prepareFileContentChunkUploading(HttpServletRequest request) {
        SecutransferUserId authenticatedUser = retrieveAuthenticatedUser(request).orElseThrow(() -> new FileContentUploadException(FileContentUploadError.NO_AUTHENTICATED_USER_FOUND));
        FileId fileId = extractFileId(request);

        FileContentChunkInformation maybeChunkInfo = determineChunkInformationService.determineChunkInformationForFile(fileId);
        // Only files split into segments may use this endpoint. Any other chunk information is
        // rejected.
        if (!(maybeChunkInfo instanceof FileContentChunkInformation.ChunkedSegments)) {
            throw new FileContentChunkUploadException(FileContentChunkUploadError.CALLING_WRONG_ENDPOINT_AS_FILE_IS_NOT_CHUNKED);
        }

        ChunkOffset chunkOffset = extractChunkOffset(request);
        Either<FileContentChunkUploadError, UploadableFileContentChunk> maybeUploadableFileContent = startFileContentChunkUploadingService.startChunkUploading(fileId, chunkOffset, authenticatedUser);
        if (Result.hasSucceeded(maybeUploadableFileContent)) {
            // Picked up later by createWebUploadFileItemChunked through
            // retrieveUploadableFileContentChunked.
            request.setAttribute(UPLOADABLE_FILE_CONTENT_CHUNK_ATTRIBUTE, Result.getSuccess(maybeUploadableFileContent));
        } else {
            throw new FileContentChunkUploadException(Result.getFailure(maybeUploadableFileContent));
        }
    }

    /**
     * Checks run in this order: user, file id, encrypted size limit, chunking, then starting the
     * upload. The first failure throws and nothing is stored on the request.
     */
    public void prepareFileContentUploading(HttpServletRequest request) {
        SecutransferUserId authenticatedUser = retrieveAuthenticatedUser(request).orElseThrow(() -> new FileContentUploadException(FileContentUploadError.NO_AUTHENTICATED_USER_FOUND));
        FileId fileId = extractFileId(request);

        // Runs before the chunking check, so an unknown file id is reported here as
        // FILE_COULD_NOT_BE_FOUND.
        Optional<FileContentUploadError> maybeSizeError = checkFileSizeForE2eEncryptedUploads(fileId);
        if (OptionalError.hasFailed(maybeSizeError)) {
            throw new FileContentUploadException(OptionalError.getFailure(maybeSizeError));
        }

        FileContentChunkInformation maybeChunkInfo = determineChunkInformationService.determineChunkInformationForFile(fileId);
        // Rejects every file that is not explicitly NotChunked, directing chunked files to the
        // chunk endpoint.
        if (!(maybeChunkInfo instanceof FileContentChunkInformation.NotChunked)) {
            throw new FileContentUploadException(FileContentUploadError.CALLING_WRONG_ENDPOINT_AS_FILE_IS_CHUNKED);
        }

        Either<FileContentUploadError, UploadableFileContent> maybeUploadableFileContent = startFileContentUploadingService.startFileContentUploading(fileId, authenticatedUser);

        if (Result.hasSucceeded(maybeUploadableFileContent)) {
            // Picked up later by createWebUploadFileItem through retrieveUploadableFileContent.
            request.setAttribute(UPLOADABLE_FILE_CONTENT_ATTRIBUTE, Result.getSuccess(maybeUploadableFileContent));
        } else {
            throw new FileContentUploadException(Result.getFailure(maybeUploadableFileContent));
        }
    }

    /**
     * Returns the first problem found, and empty means the upload may proceed. The size cap
     * applies only to encrypted datarooms. A 629,145,600-byte (600 MiB) file fails there but
     * passes in an unencrypted one, and a file of exactly 524,288,000 bytes passes because the
     * test is strict.
     */
    private Optional<FileContentUploadError> checkFileSizeForE2eEncryptedUploads(FileId fileId) {
        Optional<File> maybeFile = files.findById(fileId);
        if (maybeFile.isEmpty()) {
            return Optional.of(FileContentUploadError.FILE_COULD_NOT_BE_FOUND);
        }

        // The dataroom is located through the in-dataroom id of the file's parent.
        Optional<Dataroom> maybeDataroom = datarooms.findBy(maybeFile.get().getFileInformation().getParentId().getInDataroomId());
        if (maybeDataroom.isEmpty()) {
            return Optional.of(FileContentUploadError.DATAROOM_COULD_NOT_BE_FOUND);
        }

        if (maybeDataroom.get().isEncrypted() && maybeFile.get().getFileInformation().getSize().getSizeInByte() > MAX_E2EE_UNCHUNKED_FILESIZE) {
            return Optional.of(FileContentUploadError.FILE_TOO_BIG_FOR_UNCHUNKED_E2EE_UPLOAD);
        }

        return Optional.empty();
    }

    private Optional<SecutransferUserId> retrieveAuthenticatedUser(HttpServletRequest request) {
        // A user uuid string that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException, which is not caught here.
        return authenticationRetriever.retrieveAuthenticatedUserUuid(request).map(uuid -> SecutransferUserId.from(UUID.fromString(uuid)));
    }

    private UploadableFileContent retrieveUploadableFileContent(HttpServletRequest request) {
        // A missing attribute means the prepare step did not run on this request, and it is
        // reported as IllegalStateException rather than an upload error code.
        return Optional.ofNullable((UploadableFileContent) request.getAttribute(UPLOADABLE_FILE_CONTENT_ATTRIBUTE))
            .orElseThrow(() -> new IllegalStateException("Could not retrieve uploadable file content from current request!"));
    }

    private UploadableFileContentChunk retrieveUploadableFileContentChunked(HttpServletRequest request) {
        return Optional.ofNullable((UploadableFileContentChunk) request.getAttribute(UPLOADABLE_FILE_CONTENT_CHUNK_ATTRIBUTE))
            .orElseThrow(() -> new IllegalStateException("Could not retrieve uploadable file content chunk from current request!"));
    }

}
