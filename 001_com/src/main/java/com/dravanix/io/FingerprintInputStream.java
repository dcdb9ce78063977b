/*
 * An input stream that passes the bytes of another stream through unchanged while feeding every
 * byte it consumes into a message digest, so a fingerprint of the content is at hand once the
 * stream has been read. Skipped bytes are read and digested too, and mark/reset is not offered,
 * so each byte of the source counts exactly once.
 */
package com.dravanix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class FingerprintInputStream extends FilterInputStream {

    private final MessageDigest digest;

    /**
     * @param algorithm a JCA digest name such as "MD5" or "SHA-256"
     * @throws IllegalArgumentException if the platform offers no such digest
     */
    public FingerprintInputStream(InputStream in, String algorithm) {
        super(in);
        try {
            this.digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm: " + algorithm, e);
        }
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        if (count > 0) {
            digest.update(buffer, offset, count);
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[8192];
        long remaining = n;
        while (remaining > 0) {
            int count = read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (count < 0) {
                break;
            }
            remaining -= count;
        }
        return n - remaining;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // not supported: re-read bytes would enter the digest twice
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /**
     * The lower-case hex digest of the bytes read so far. Computing it resets the digest, so it is
     * called once, after the content has been consumed.
     */
    public String getHashString() {
        return HexFormat.of().formatHex(digest.digest());
    }
}
