/*
 * The upload and download paths of the data rooms that the web UI names. An upload is stored while
 * the multipart resolver reads the request, so its path only answers that it went through. A
 * download gives a file's content, or the content of a data room or folder as a zip, either the
 * listed items or all but the excepted ones.
 */
package com.dravanix.dataroom.domain.filecontent.rest;

import com.dravanix.dataroom.domain.filecontent.application.ContentRetriever;
import com.dravanix.dataroom.domain.filecontent.application.FileContentDownloadService;
import com.dravanix.dataroom.domain.filecontent.application.ZippedParentDownload;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.user.domain.user.application.FindCurrentlyAuthenticatedService;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequiredArgsConstructor
public class DataroomContentDownloadController {

    private final ContentRetriever contentRetriever;
    private final FileContentDownloadService fileContentDownloadService;
    private final ZippedParentDownload zippedParentDownload;
    private final FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService;

    @PostMapping({"/datarooms/upload/file", "/datarooms/upload/fileinchunks"})
    public ResponseEntity<Void> uploaded() {
        return ResponseEntity.ok().build();
    }

    @GetMapping("/datarooms/downloadfile")
    public ResponseEntity<StreamingResponseBody> downloadFile(@RequestParam UUID fileId, @RequestParam(defaultValue = "false") boolean preview) {
        return contentRetriever.getFile(FileId.from(fileId))
                .map(file -> fileContentDownloadService.download(file, findCurrentlyAuthenticatedService.findCurrentlyAuthenticatedOrThrowException(), preview))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @GetMapping(path = "/datarooms/downloadcontent", params = "contentIds")
    public ResponseEntity<StreamingResponseBody> downloadItems(@RequestParam UUID parentId, @RequestParam Collection<UUID> contentIds) {
        return zippedParentDownload.downloadItemsFromParent(parentId, contentIds);
    }

    @GetMapping(path = "/datarooms/downloadcontent", params = "!contentIds")
    public ResponseEntity<StreamingResponseBody> downloadAllExcept(@RequestParam UUID parentId,
                                                                  @RequestParam(required = false) Collection<UUID> exceptContentIds) {
        return zippedParentDownload.downloadFullParentExcept(parentId, exceptContentIds == null ? List.of() : exceptContentIds);
    }
}
