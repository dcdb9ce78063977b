/*
 * Encodes an Integer counter as exactly four big-endian bytes under the format name int.v1, and on
 * reading refuses any payload that is not four bytes long.
 */
package com.dravanix.server.security.persistence;

import java.nio.ByteBuffer;

/**
 * Stores an Integer counter as four bytes, big-endian.
 */
public class IntegerSecurityStateSerializer implements SecurityStateSerializer<Integer> {

    /**
     * Stored with each entry, so renaming it makes counters stored under the old name be ignored
     * on load.
     */
    private static final String FORMAT = "int.v1";

    @Override
    public String format() {
        return FORMAT;
    }

    @Override
    public byte[] serialize(final Integer value) {
        // For example, 258 becomes the bytes 00 00 01 02.
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    @Override
    public Integer deserialize(final String entryKey, final byte[] payload) {
        if (payload.length != Integer.BYTES) {
            throw new IllegalArgumentException("Expected " + Integer.BYTES + " bytes but got " + payload.length);
        }
        return ByteBuffer.wrap(payload).getInt();
    }
}
