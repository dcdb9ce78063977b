/*
 * Downloads, as a zip, content of the folder a public link shares, without a logged-in user:
 * either the selected items of a parent, or the whole parent except the excluded items.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.access.publiclink.model.PublicLinkTokenValue;

import java.util.Collection;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public interface PublicLinkContentDownload {

    ResponseEntity<StreamingResponseBody> download(PublicLinkTokenValue token, UUID parentId, Collection<UUID> contentIds);

    /**
     * A null or empty exceptContentIds downloads the whole parent.
     */
    ResponseEntity<StreamingResponseBody> downloadAllExcept(PublicLinkTokenValue token, UUID parentId, Collection<UUID> exceptContentIds);
}
