package com.dravanix.server.security.persistence;

/**
 * Turns the values of one security map into bytes for {@link SecurityStateStorage} and back. The format names the
 * encoding; stored bytes are only read back by a serializer of the same format.
 *
 * @param <V> the map's value type
 */
public interface SecurityStateSerializer<V> {

    String format();

    byte[] serialize(V value);

    V deserialize(String entryKey, byte[] payload);
}
