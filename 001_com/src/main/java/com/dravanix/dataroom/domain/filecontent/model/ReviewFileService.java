/*
 * Reviews the uploaded content of a data room file in three steps: start (the content must be
 * reviewable), scan, and complete. An accepted file becomes accessible and its content
 * downloadable; a blocked file is deleted with its content, and its sharer is told why.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.assignedaccessrole.model.AssignedAccessRoles;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.file.model.ReviewResult;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

/**
 * Lombok generates a constructor over the five final fields; the class has no stereotype
 * annotation.
 */
@Log4j2
@RequiredArgsConstructor
public class ReviewFileService {

    private final ReviewFile reviewFile;
    private final FileContents fileContents;
    private final Files files;
    private final AssignedAccessRoles assignedAccessRoles;
    private final SecutransferUsers secutransferUsers;

    /**
     * Returns empty when no content is stored or when the content is orphaned or in any state
     * other than reviewable.
     */
    public Optional<ReviewableFileContent> startReview(File file) {
        return fileContents.findForFileInReview(file.id()).filter(ReviewableFileContent.class::isInstance).map(ReviewableFileContent.class::cast);
    }

    /**
     * Hands the scan to ReviewFile by file id; the content is not read here.
     */
    public ReviewFileResult scan(ReviewableFileContent content) {
        return reviewFile.reviewFile(content.getForFileId());
    }

    public void completeReview(File file, ReviewFileResult result) {
        // The content is looked up again rather than taken from startReview. If it is gone by now,
        // completion does nothing.
        Optional<FileContent> content = fileContents.findForFileInReview(file.id());
        // NOT_YET_REVIEWED leaves both the file and its content untouched.
        if (result == ReviewFileResult.NOT_YET_REVIEWED || content.isEmpty()) {
            return;
        }
        FileContentStorageSlotId slot = content.get().getAtStorageSlotId();
        // Accepted results are the constants declared before NOT_YET_REVIEWED. The file is marked
        // accepted before its content is finalized with the size from the file information.
        if (result.isAccepted()) {
            files.completeReview(file.id(), ReviewResult.ACCEPTED);
            fileContents.trigger(FileContentFinalized.from(slot, file.id(), file.getFileInformation().getSize()));
            return;
        }
        log.info("File {} is blocked by its review: {}", file.id(), result);
        // For a blocked file, the file is marked, its content and slot are deleted, and then the
        // sharer is emailed the message key. If the sharer no longer exists, no email is sent.
        files.completeReview(file.id(), ReviewResult.BLOCKED);
        fileContents.trigger(FileContentDeleted.from(slot, file.id()));
        secutransferUsers.findBy(file.getFileInformation().getSharer()).ifPresent(sharer -> reviewFile.sendFailedReviewNotification(
                sharer.getEmail().getEmail(), result.getMessageKey(), file.id().toString(), file.getFileInformation().getName(), Instant.now()));
    }
}
