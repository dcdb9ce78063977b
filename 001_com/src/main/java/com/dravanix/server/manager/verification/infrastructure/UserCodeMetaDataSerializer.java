package com.dravanix.server.manager.verification.infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dravanix.server.manager.verification.LoginAccountVerificationManager.UserCodeMetaData;
import com.dravanix.server.security.persistence.SecurityStateSerializer;

import tools.jackson.databind.json.JsonMapper;

/**
 * Stores the verification state of a user as JSON with short keys. The codes themselves are not stored; a restored
 * state knows its codes were lost (see {@link UserCodeMetaData#restore}).
 */
public class UserCodeMetaDataSerializer implements SecurityStateSerializer<UserCodeMetaData> {

    private static final String FORMAT = "loginverification.v1";

    private static final JsonMapper MAPPER = new JsonMapper();

    @Override
    public String format() {
        return FORMAT;
    }

    @Override
    public byte[] serialize(final UserCodeMetaData value) {
        return MAPPER.writeValueAsBytes(new Payload(value.isHasSolvedCode(), value.getFailedSolveAttempts(),
                value.getRequestedCodesSinceLastWait(), value.getTimestampUntilWaitIsOverInSeconds()));
    }

    @Override
    public UserCodeMetaData deserialize(final String entryKey, final byte[] payload) {
        Payload p = MAPPER.readValue(payload, Payload.class);
        return UserCodeMetaData.restore(p.hasSolvedCode(), p.failedSolveAttempts(), p.requestedCodesSinceLastWait(),
                p.timestampUntilWaitIsOverInSeconds());
    }

    /**
     * s: code solved, f: failed solve attempts, r: codes requested since the last wait, w: end of the wait in epoch
     * seconds.
     */
    private record Payload(@JsonProperty("s") boolean hasSolvedCode,
                           @JsonProperty("f") int failedSolveAttempts,
                           @JsonProperty("r") int requestedCodesSinceLastWait,
                           @JsonProperty("w") long timestampUntilWaitIsOverInSeconds) {}
}
