/*
 * The outcome of a data room file's malware review. Accepted outcomes share the file; blocking
 * ones delete it and tell its sharer why, by the message key; NOT_YET_REVIEWED leaves it waiting.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import java.util.Locale;

public enum ReviewFileResult {
    REVIEW_SUCCESSFUL,
    PROVIDERS_ARE_NOT_ACTIVATED,
    REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED,
    REVIEW_LIMITED_HASH_CHECK,
    ERROR_DURING_REVIEW_FILE_WILL_BE_ACCEPTED,
    NOT_YET_REVIEWED,
    VIRUS_DETECTED,
    MIME_TYPE_NOT_ALLOWED,
    ENCRYPTED_FILE_NOT_ALLOWED,
    ERROR_DURING_REVIEW_FILE_WILL_BE_DELETED;

    public boolean isAccepted() {
        return compareTo(NOT_YET_REVIEWED) < 0;
    }

    public boolean isBlocked() {
        return compareTo(NOT_YET_REVIEWED) > 0;
    }

    public String getMessageKey() {
        return "reviewfile.result." + name().toLowerCase(Locale.ROOT);
    }
}
