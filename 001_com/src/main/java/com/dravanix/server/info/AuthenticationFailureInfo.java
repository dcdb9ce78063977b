/*
 * The chain of failed logins (or failed verification answers) for one identifier: how many there
 * were, when the first and the latest happened, and the log info of each, such as the remote
 * address. It also remembers whether brute-force protection was triggered for the chain, so that
 * it fires once, and lets a failed protection be undone.
 */
package com.dravanix.server.info;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class AuthenticationFailureInfo implements Serializable {

    /**
     * The chains live in a Hazelcast map, which stores its values serialized.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    private final String authIdentifier;

    private int failedAttempts;

    private long timeOfFirstAuthFailure;

    private long timeOfLatestAuthFailure;

    /**
     * Counts the protections triggered on this chain, so that undoing one can tell whether another
     * came since.
     */
    private long generation;

    /**
     * The attempt count at which protection was triggered, 0 while it was not.
     */
    @Getter(AccessLevel.NONE)
    private int protectionMark;

    @Getter(AccessLevel.NONE)
    private boolean thresholdCrossed;

    @Getter(AccessLevel.NONE)
    private final Deque<String> logInfos = new ArrayDeque<>();

    public AuthenticationFailureInfo(String authIdentifier) {
        this.authIdentifier = authIdentifier;
    }

    /**
     * Counts a failure without a cap.
     */
    public int registerFailedAttempt(String logInfo) {
        return registerFailedAttempt(logInfo, Integer.MAX_VALUE);
    }

    /**
     * Counts a failure now and keeps its log info. The count stops at maxCountedAttempts, and so
     * many log infos are kept at most, the oldest dropped first. Answers the count.
     */
    public int registerFailedAttempt(String logInfo, int maxCountedAttempts) {
        long now = System.currentTimeMillis();
        if (failedAttempts == 0) {
            timeOfFirstAuthFailure = now;
        }
        timeOfLatestAuthFailure = now;
        failedAttempts = Math.min(failedAttempts + 1, maxCountedAttempts);
        logInfos.addLast(logInfo);
        while (logInfos.size() > Math.max(1, maxCountedAttempts)) {
            logInfos.removeFirst();
        }
        return failedAttempts;
    }

    /**
     * True the first time the count is above maxAuthFailures, false on every call after.
     */
    public boolean recordFirstThresholdCrossing(int maxAuthFailures) {
        if (thresholdCrossed || failedAttempts <= maxAuthFailures) {
            return false;
        }
        thresholdCrossed = true;
        return true;
    }

    /**
     * Whether the count is above maxAuthFailures and protection was not triggered yet.
     */
    public boolean isProtectionDue(int maxAuthFailures) {
        return failedAttempts > maxAuthFailures && protectionMark == 0;
    }

    /**
     * Marks protection as triggered at the current count and starts a new generation; answers the
     * mark before, for restoreProtectionBaseline.
     */
    public int markProtectionTriggered() {
        int previousMark = protectionMark;
        protectionMark = failedAttempts;
        generation++;
        return previousMark;
    }

    /**
     * Puts back the mark from before a protection that failed, so that the next failure triggers it
     * again; does nothing when another protection was marked since (another generation or count).
     */
    public void restoreProtectionBaseline(long markedGeneration, int attemptsAtProtection, int previousMark) {
        if (generation == markedGeneration && protectionMark == attemptsAtProtection) {
            protectionMark = previousMark;
        }
    }

    /**
     * The log infos of the counted failures, oldest first.
     */
    public List<String> getLogInfos() {
        return List.copyOf(logInfos);
    }
}
