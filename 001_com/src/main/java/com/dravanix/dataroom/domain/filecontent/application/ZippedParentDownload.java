/*
 * Entry point for zipped downloads where the parent is given as a raw UUID. Each public method
 * first finds the current user, then calls resolveAuthorizedParent, which yields either a finished
 * error response or the parent. An unknown parent gives 404 and a denied download gives 403. Only
 * an authorized parent is passed on to ZippedContentStreamingDownload, together with the same user
 * and id collection.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.assignedaccessrole.model.authorization.AuthorizeActions;
import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.commons.model.parent.ValidatedParentResolver;
import com.dravanix.dataroom.domain.dataroom.model.Dataroom;
import com.dravanix.dataroom.domain.dataroom.model.DataroomAction;
import com.dravanix.dataroom.domain.dataroom.model.DataroomActionName;
import com.dravanix.dataroom.domain.file.model.errors.FilesErrorCode;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.dataroom.domain.folder.model.FolderAction;
import com.dravanix.dataroom.domain.folder.model.FolderActionName;
import com.dravanix.domain.commons.model.ErrorCode;
import com.dravanix.user.domain.user.application.FindCurrentlyAuthenticatedService;
import com.dravanix.user.domain.user.model.SecutransferUser;

import io.vavr.control.Either;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Service
@Log4j2
@RequiredArgsConstructor
public class ZippedParentDownload {

    private final FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService;
    private final ValidatedParentResolver validatedParentResolver;
    private final AuthorizeActions authorizeActions;
    private final ZippedContentStreamingDownload zippedContentStreamingDownload;

    /**
     * exceptContentIds must not be null, since its size is logged before anything else runs.
     */
    public ResponseEntity<StreamingResponseBody> downloadFullParentExcept(
            UUID rawParentId,
            Collection<UUID> exceptContentIds
    ) {
        log.debug("Starting zipped download for parent {} excluding {} items", rawParentId, exceptContentIds.size());
        // The user is looked up before the parent, so an unauthenticated call fails here before
        // any parent lookup or permission check.
        SecutransferUser user = findCurrentlyAuthenticatedService.findCurrentlyAuthenticatedOrThrowException();

        // A left value already holds the ready error response and is returned unchanged.
        Either<ResponseEntity<StreamingResponseBody>, Parent> result = resolveAuthorizedParent(rawParentId, user);
        if (result.isLeft()) {
            return result.getLeft();
        }
        return zippedContentStreamingDownload.downloadFullParentExcept(result.get(), user, exceptContentIds);
    }

    /**
     * Same guard sequence as downloadFullParentExcept; only the delegated call differs.
     */
    public ResponseEntity<StreamingResponseBody> downloadItemsFromParent(
            UUID parentUuid,
            Collection<UUID> safeContentIds
    ) {
        log.debug("Starting zipped download for {} items from parent {}", safeContentIds.size(), parentUuid);
        SecutransferUser user = findCurrentlyAuthenticatedService.findCurrentlyAuthenticatedOrThrowException();

        Either<ResponseEntity<StreamingResponseBody>, Parent> result = resolveAuthorizedParent(parentUuid, user);
        if (result.isLeft()) {
            return result.getLeft();
        }
        return zippedContentStreamingDownload.downloadItemsFromParent(result.get(), user, safeContentIds);
    }

    private Either<ResponseEntity<StreamingResponseBody>, Parent> resolveAuthorizedParent(
            UUID parentId,
            SecutransferUser downloader
    ) {
        log.debug("Processing zipped download request for parent {} by user {}", parentId, downloader.getId());
        // Any resolver error becomes 404, and its error code is not logged.
        Either<ErrorCode, Parent> parentResult = validatedParentResolver.getParentEither(parentId);
        if (parentResult.isLeft()) {
            log.warn("Parent {} not found for zipped download by user {}", parentId, downloader.getId());
            return Either.left(ResponseEntity.notFound().build());
        }
        Parent parent = parentResult.get();
        // A present value means denied; the code is logged but the client gets a bare 403.
        Optional<ErrorCode> isAuthorized = isUserAuthorized(parent, downloader);
        if (isAuthorized.isPresent()) {
            log.warn("User {} not authorized to download from parent {}: {}", downloader.getId(), parentId, isAuthorized.get());
            return Either.left(ResponseEntity.status(HttpStatus.FORBIDDEN).build());
        }
        log.debug("User {} authorized to download from parent {}", downloader.getId(), parentId);
        return Either.right(parent);
    }

    // Returns the error code when the download is not allowed, empty when it is
    private Optional<ErrorCode> isUserAuthorized(Parent parent, SecutransferUser downloader) {
        // The folder check receives the Folder itself, the dataroom check only its id. A null
        // parent or any other parent type is denied with PARENT_DOES_NOT_EXIST, which
        // resolveAuthorizedParent turns into 403 rather than 404.
        return switch (parent) {
            case Folder folder -> authorizeActions.authorizeActions(parent.asParentId(), downloader.getId(), FolderAction.of(FolderActionName.DOWNLOAD, folder));
            case Dataroom dataroom -> authorizeActions.authorizeActions(parent.asParentId(), downloader.getId(), DataroomAction.of(DataroomActionName.DOWNLOAD, dataroom.getId()));
            case null, default -> Optional.of(FilesErrorCode.PARENT_DOES_NOT_EXIST);
        };
    }
}
