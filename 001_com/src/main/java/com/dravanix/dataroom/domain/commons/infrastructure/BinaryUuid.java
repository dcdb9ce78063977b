/*
 * The uuids of the data-room tables as their binary(16) columns hold them: the most significant
 * half first.
 */
package com.dravanix.dataroom.domain.commons.infrastructure;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class BinaryUuid {

    private BinaryUuid() {
    }

    public static byte[] toBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /**
     * @param value the 16 bytes a column read gives (the driver answers them as a byte array)
     */
    public static UUID toUuid(Object value) {
        ByteBuffer bytes = ByteBuffer.wrap((byte[]) value);
        return new UUID(bytes.getLong(), bytes.getLong());
    }
}
