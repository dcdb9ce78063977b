/*
 * Converts TfaAuthAppFailures to and from JSON bytes for SecurityStateStorage. Each value is
 * copied into a private Payload record with one-letter keys. deserialize reads those keys back
 * into the domain record, and format() names the encoding.
 */
package com.dravanix.server.twofactorauthentication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dravanix.server.security.persistence.SecurityStateSerializer;
import com.dravanix.tfa.domain.app.application.TfaAuthAppFailures;

import tools.jackson.databind.json.JsonMapper;

/**
 * Serializer for the app-authentication failure budget state. JSON with short, stable field keys so the encoding is
 * independent of the domain record shape and no polymorphic type information rides along with the stored bytes.
 */
public class TfaAuthAppFailuresSerializer implements SecurityStateSerializer<TfaAuthAppFailures> {

    /**
     * Identifies this encoding; bytes written under it are read back only with the keys below.
     */
    private static final String FORMAT = "tfaapp.v1";

    private static final JsonMapper MAPPER = new JsonMapper();

    @Override
    public String format() {
        return FORMAT;
    }

    @Override
    public byte[] serialize(TfaAuthAppFailures value) {
        return MAPPER.writeValueAsBytes(new Payload(value.count(), value.startedAt(), value.expiresAt()));
    }

    @Override
    public TfaAuthAppFailures deserialize(String entryKey, byte[] payload) {
        Payload p = MAPPER.readValue(payload, Payload.class);
        return new TfaAuthAppFailures(p.count(), p.startedAt(), p.expiresAt());
    }

    /**
     * Renaming these JSON keys makes bytes that are already stored unreadable: c holds the count,
     * s holds startedAt, e holds expiresAt.
     */
    private record Payload(@JsonProperty("c") int count,
                           @JsonProperty("s") long startedAt,
                           @JsonProperty("e") long expiresAt) {}
}
