/*
 * Public-link downloads: the token names the shared data room or folder, and the download may
 * reach it or any folder below it. The content is zipped as the link's creator sees it, within the
 * places the limiter allows. An unknown token or a parent outside the link answers 404.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.access.publiclink.model.PublicLink;
import com.dravanix.dataroom.domain.access.publiclink.model.PublicLinkTokenValue;
import com.dravanix.dataroom.domain.access.publiclink.model.PublicLinks;
import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.commons.model.parent.ValidatedParentResolver;
import com.dravanix.dataroom.domain.filecontent.application.capacity.PublicLinkDownloadLimiter;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Both download entry points funnel through serve, handing it a lambda so the zipping only starts
 * after the link, the requested parent and the link's creator are all resolved and the limiter has
 * taken over the call.
 */
@Service
@RequiredArgsConstructor
public class PublicLinkZippedContentDownload implements PublicLinkContentDownload {

    private final PublicLinks publicLinks;
    private final ValidatedParentResolver validatedParentResolver;
    private final SecutransferUsers secutransferUsers;
    private final PublicLinkDownloadLimiter publicLinkDownloadLimiter;
    private final ZippedContentStreamingDownload zippedContentStreamingDownload;

    @Override
    public ResponseEntity<StreamingResponseBody> download(PublicLinkTokenValue token, UUID parentId, Collection<UUID> contentIds) {
        return serve(token, parentId, (parent, creator) -> zippedContentStreamingDownload.downloadItemsFromParent(parent, creator, contentIds));
    }

    @Override
    public ResponseEntity<StreamingResponseBody> downloadAllExcept(PublicLinkTokenValue token, UUID parentId, Collection<UUID> exceptContentIds) {
        // A null exclusion list becomes an empty set, which the zipping treats as "exclude
        // nothing", so the whole parent is downloaded.
        return serve(token, parentId, (parent, creator) -> zippedContentStreamingDownload.downloadFullParentExcept(parent, creator,
                exceptContentIds == null ? Set.of() : exceptContentIds));
    }

    private ResponseEntity<StreamingResponseBody> serve(PublicLinkTokenValue token, UUID parentId,
                                                        BiFunction<Parent, SecutransferUser, ResponseEntity<StreamingResponseBody>> download) {
        Optional<PublicLink> link = publicLinks.findBy(token);
        // The parent is only resolved when the link exists, so link.get() inside the filter cannot
        // fail; a resolvable parent is then dropped unless it is the shared parent or lies
        // somewhere below it.
        Optional<Parent> parent = link.flatMap(found -> validatedParentResolver.getParentEither(parentId).toJavaOptional())
                .filter(found -> isWithin(found, link.get().getParentId().getRawParentId().getId()));
        // The content is later read with the creator's rights, so a link whose creator can no
        // longer be found serves nothing.
        Optional<SecutransferUser> creator = link.flatMap(found -> secutransferUsers.findBy(found.getCreatedBy()));
        // An unknown token, a parent outside the link, an unresolvable parent and a missing
        // creator all give the same bare 404, so the answer does not tell which one failed.
        if (parent.isEmpty() || creator.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        // The download function is applied inside the limiter's callback, so the zip stream is
        // built only when the limiter runs it.
        return publicLinkDownloadLimiter.limit(() -> download.apply(parent.get(), creator.get()));
    }

    /**
     * Walks upward from the requested parent, comparing each id with the shared one and moving to
     * the folder's own parent. Any non-folder, such as the data room, or a parent that cannot be
     * resolved ends the walk with false. Example: shared folder A and requested folder C with C
     * below B below A; C and then B differ from A, then A matches, so true. A folder in a sibling
     * branch climbs to the data room without meeting A, so false.
     */
    private boolean isWithin(Parent parent, UUID sharedId) {
        Optional<Parent> current = Optional.of(parent);
        while (current.isPresent()) {
            UUID currentId = current.get().asParentId().getRawParentId().getId();
            if (currentId.equals(sharedId)) {
                return true;
            }
            current = current.filter(Folder.class::isInstance).map(Folder.class::cast)
                    .flatMap(folder -> validatedParentResolver.getParentEither(folder.getParentId().getRawParentId().getId()).toJavaOptional());
        }
        return false;
    }
}
