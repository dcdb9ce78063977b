/*
 * Serves a data room file's content as a download to a user (or for the preview).
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.user.domain.user.model.SecutransferUser;

import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public interface FileContentDownloadService {

    ResponseEntity<StreamingResponseBody> download(File file, SecutransferUser downloader, boolean forPreview);

    /**
     * An attachment header with the file name, UTF-8 encoded (RFC 6266).
     */
    default String createContentDisposition(String fileName) {
        return ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString();
    }
}
