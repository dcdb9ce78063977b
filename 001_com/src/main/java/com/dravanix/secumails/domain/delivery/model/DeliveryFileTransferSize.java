/*
 * The size a delivery file has on the wire. A plain file travels as it is. An end-to-end encrypted
 * file is encrypted in segments of 64 MiB plaintext (the last one shorter), each with AES-CBC: a
 * 16-byte initialisation vector followed by the ciphertext, which PKCS#7 padding makes one to 16
 * bytes longer than the plaintext, up to the next multiple of 16.
 */
package com.dravanix.secumails.domain.delivery.model;

public final class DeliveryFileTransferSize {

    public static final long PLAINTEXT_SEGMENT_SIZE_IN_BYTE = 67108864L;

    private static final int BLOCK_SIZE = 16;

    /**
     * The wire size of a full segment, and so the distance between segment starts on the wire.
     */
    public static final long WIRE_SEGMENT_SIZE_IN_BYTE = wireLengthOf(PLAINTEXT_SEGMENT_SIZE_IN_BYTE);

    private DeliveryFileTransferSize() {
    }

    public static long of(long plaintextSize, boolean encrypted) {
        if (!encrypted) {
            return plaintextSize;
        }
        long size = 0;
        for (int i = 0; i < segmentCount(plaintextSize); i++) {
            size += wireLengthOf(plaintextLengthOfSegment(plaintextSize, i));
        }
        return size;
    }

    /**
     * An empty file still travels as one (padded) segment.
     */
    public static int segmentCount(long plaintextSize) {
        return (int) Math.max(1, (plaintextSize + PLAINTEXT_SEGMENT_SIZE_IN_BYTE - 1) / PLAINTEXT_SEGMENT_SIZE_IN_BYTE);
    }

    public static long plaintextLengthOfSegment(long plaintextSize, int segmentIndex) {
        return Math.min(PLAINTEXT_SEGMENT_SIZE_IN_BYTE, plaintextSize - segmentIndex * PLAINTEXT_SEGMENT_SIZE_IN_BYTE);
    }

    public static long wireLengthOf(long plaintextLength) {
        return BLOCK_SIZE + (plaintextLength / BLOCK_SIZE + 1) * BLOCK_SIZE;
    }
}
