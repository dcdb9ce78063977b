/*
 * A scheduled job that reviews every file whose review result is INTENDED_FOR_REVIEW, one file at
 * a time. For each file it starts a review, runs the scan inside an audited process, and completes
 * the review in a transaction. Quartz's DisallowConcurrentExecution stops two runs of this job
 * from overlapping.
 */
package com.dravanix.dataroom.domain.filecontent.infrastructure;

import com.dravanix.audit.AuditedProcess;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.file.model.ReviewResult;
import com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult;
import com.dravanix.dataroom.domain.filecontent.model.ReviewFileService;
import com.dravanix.dataroom.domain.filecontent.model.ReviewableFileContent;
import com.dravanix.server.cron.AbstractExecuteCronBean;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component
@DisallowConcurrentExecution
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ReviewFileCronBean extends AbstractExecuteCronBean {

    private static final String REVIEW_FILE_CRON = ReviewFileCronBean.class.getSimpleName() + " ";
    /**
     * A field named UUID does not clash with the java.util.UUID type used in doExecute, because
     * Java resolves type names and variable names separately.
     */
    private static final String UUID = ", uuid  = ";

    private final Files files;
    private final ReviewFileService reviewFileService;

    @Override
    public void doExecute() {
        // The worker thread's name goes into each log line so that entries from different runs can
        // be told apart.
        final String name = Thread.currentThread().getName();
        final List<File> filesTpBeReviews = files.findAllFilesToBeReviewed(ReviewResult.INTENDED_FOR_REVIEW);

        if (filesTpBeReviews.isEmpty()) {
            return;
        }

        filesTpBeReviews.forEach(file -> {
            try {
                final UUID id = file.getFileInformation().getId().getId();
                log.info(REVIEW_FILE_CRON + name + " starts reviewing file" + UUID + id);
                review(file);
            } catch (Exception exception) {
                log.error("Could not review File with id {}, because of exception: {}", file.id().getId().toString(), exception.getMessage());
            }
        });
    }

    private void review(final File file) {
        // Returning early on empty skips both the scan and the completion step.
        final Optional<ReviewableFileContent> reviewable = reviewFileService.startReview(file);
        if (reviewable.isEmpty()) {
            return;
        }

        final ReviewFileResult result = AuditedProcess.call("MALWARE_SCAN", () ->
                reviewFileService.scan(reviewable.get()));

        // Only completion runs in a transaction; PROPAGATION_REQUIRED joins an existing one or
        // opens a new one. The scan result is computed before this step, outside that transaction.
        executeInTransaction(() -> reviewFileService.completeReview(file, result), TransactionDefinition.PROPAGATION_REQUIRED);
    }

}
