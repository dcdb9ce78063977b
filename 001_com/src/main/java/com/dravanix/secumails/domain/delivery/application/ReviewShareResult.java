/*
 * Defines the integer review codes stored on a share, plus helpers that read them.
 * wasReviewSuccessful checks a share's stored code for a passing outcome, and
 * reviewResultToHeading and reviewResultToDescription map a code to a heading key and a
 * description key through one shared switch, with a fallback pair for codes that have no case.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IShare;

/**
 * Interface containing the result of reviewing shares for simplified accessibility.
 *
 */
public interface ReviewShareResult
{
    /**
     * ReviewShare never stores this code, because a -1 from any provider makes reviewShare return
     * before anything is persisted.
     */
    int NOT_YET_REVIEWED = -1;
    int NOT_BLOCKED = 0;
    int BLOCKED_BY_VIRUS_SCANNER = 1;
    int BLOCKED_BY_MIME_TYPE_CHECK = 2;
    /**
     * ReviewShare also stores this code when a file stayed unscanned for another reason, such as
     * an inconclusive hash lookup or a tolerated scan failure while files were already unscanned.
     */
    int REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED = 3;
    /**
     * Encrypted or otherwise unscannable files that are not allowed.
     */
    int BLOCKED_BY_ENCRYPTED_FILE = 4;
    /**
     * At least one file was not fully scanned but only checked by its hash, and none of the files
     * is known as malicious.
     */
    int REVIEW_LIMITED_HASH_CHECK = 5;
    /**
     * Produced when a scan fails and configuration asks to block, and whenever a provider's
     * scanner throws up to reviewShare.
     */
    int BLOCKED_REVIEWER_FAILED_TO_CHECK = 99;
    int BLOCKED_OTHER = 100;

    /**
     * Determines whether the share was unblocked after a successful review. Successful outcomes
     * are {@link #NOT_BLOCKED} (full scan), {@link #REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED}
     * (limited scan) and {@link #REVIEW_LIMITED_HASH_CHECK} (hash check). Negative and all other
     * codes equal a blocked share or one that never passed the review.
     */
    static boolean wasReviewSuccessful(final IShare share)
    {
        final var reviewResult = share.getReviewResult();
        // Example: a stored 5 gives true, 1 gives false and -1 gives false.
        return NOT_BLOCKED == reviewResult || REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED == reviewResult
            || REVIEW_LIMITED_HASH_CHECK == reviewResult;
    }

    static String reviewResultToHeading(int reviewResult)
    {
        return reviewResultMessages(reviewResult).heading();
    }

    static String reviewResultToDescription(int reviewResult)
    {
        return reviewResultMessages(reviewResult).description();
    }

    /**
     * The returned strings are keys, returned as they stand. A code without a case, including
     * NOT_BLOCKED and REVIEW_LIMITED_HASH_CHECK, gets the default pair.
     */
    private static ReviewResultMessages reviewResultMessages(int reviewResult)
    {
        return switch (reviewResult)
        {
            case BLOCKED_BY_VIRUS_SCANNER -> new ReviewResultMessages(
                "reviewing.blocked.virus", "reviewing.blocked.virus.description");
            case BLOCKED_BY_ENCRYPTED_FILE -> new ReviewResultMessages(
                "reviewing.blocked.encrypted.file", "reviewing.blocked.encrypted.file.description");
            case BLOCKED_BY_MIME_TYPE_CHECK -> new ReviewResultMessages(
                "reviewing.blocked.failed.mime.type.check",
                "reviewing.blocked.failed.mime.type.check.description");
            case BLOCKED_REVIEWER_FAILED_TO_CHECK -> new ReviewResultMessages(
                "reviewing.blocked.failed.to.check",
                "reviewing.blocked.failed.to.check.description");
            case NOT_YET_REVIEWED -> new ReviewResultMessages("reviewing.not.yet.reviewed",
                "reviewing.not.yet.reviewed.description");
            case REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED -> new ReviewResultMessages(
                "reviewing.skipped.max.file.size", "reviewing.skipped.max.file.size.description");
            default -> new ReviewResultMessages("reviewing.blocked.other",
                "reviewing.blocked.description");
        };
    }

    /**
     * Holds the heading key and the description key selected for one review code.
     */
    record ReviewResultMessages(String heading, String description)
    {}
}
