/*
 * Checked: a transfer would push a user's storage usage past a quota. Carries the bytes still
 * available under that quota and the bytes the transfer requires, so the caller can report both
 * or turn them into a transfer failure.
 */
package com.dravanix.exception;

import lombok.Getter;

@Getter
public class GlobalQuotaReachedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final long spaceAvailable;

    private final long spaceRequired;

    public GlobalQuotaReachedException(String message, long spaceAvailable, long spaceRequired) {
        super(message);
        this.spaceAvailable = spaceAvailable;
        this.spaceRequired = spaceRequired;
    }
}
