/*
 * Answers a refused data room upload as the upload service words it: 400 with the error code.
 * The refusal comes while the multipart request is resolved, before any controller is chosen.
 */
package com.dravanix.dataroom.domain.filecontent.rest;

import com.dravanix.dataroom.domain.filecontent.application.FileContentMultipartUploadService;
import com.dravanix.dataroom.domain.filecontent.application.FileContentUploadException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
@RequiredArgsConstructor
public class FileContentUploadErrorAdvice {

    private final FileContentMultipartUploadService fileContentMultipartUploader;

    @ExceptionHandler(FileContentUploadException.class)
    public void uploadRefused(HttpServletResponse response, FileContentUploadException exception) throws IOException {
        fileContentMultipartUploader.communicateError(response, exception);
    }
}
