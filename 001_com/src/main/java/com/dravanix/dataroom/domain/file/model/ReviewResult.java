/*
 * Where a data room file stands in the malware review of its content.
 */
package com.dravanix.dataroom.domain.file.model;

public enum ReviewResult {
    INTENDED_FOR_REVIEW,
    ACCEPTED,
    BLOCKED
}
