/*
 * Gives each file that is announced for sharing its storage slot, and a multipart upload when its
 * content comes in chunks. It acts on the file itself, published when the file is announced.
 */
package com.dravanix.dataroom.domain.filecontent.infrastructure;

import com.dravanix.dataroom.domain.file.model.FileIntendedForSharing;
import com.dravanix.dataroom.domain.filecontent.model.AllocateFileContentService;
import com.dravanix.dataroom.domain.filecontent.model.RegisterChunkedFileContentService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;

@RequiredArgsConstructor
public class AllocateFileContentHandler {

    private final AllocateFileContentService allocateFileContentService;
    private final RegisterChunkedFileContentService registerChunkedFileContentService;

    @EventListener
    public void handle(FileIntendedForSharing file) {
        allocateFileContentService.allocateFileContent(file).ifPresent(registerChunkedFileContentService::registerIfChunked);
    }
}
