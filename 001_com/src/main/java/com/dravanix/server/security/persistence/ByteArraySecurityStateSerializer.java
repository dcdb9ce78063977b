package com.dravanix.server.security.persistence;

/**
 * Stores values that are already bytes as they are, under the format given.
 */
public class ByteArraySecurityStateSerializer implements SecurityStateSerializer<byte[]> {

    private final String format;

    public ByteArraySecurityStateSerializer(final String format) {
        this.format = format;
    }

    @Override
    public String format() {
        return format;
    }

    @Override
    public byte[] serialize(final byte[] value) {
        return value;
    }

    @Override
    public byte[] deserialize(final String entryKey, final byte[] payload) {
        return payload;
    }
}
