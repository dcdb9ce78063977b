/*
 * Shared source of random AES keys and secure random generators, reached through getInstance().
 * The static convertAesKeyStringToSecretKey turns a Base64 key text, such as a configured storage
 * key, back into an AES key.
 */
package com.dravanix.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.log4j.Log4j2;

@Log4j2
public final class CryptoUtil {

    private static final String AES = "AES";

    private static final CryptoUtil INSTANCE = new CryptoUtil();

    private CryptoUtil() {
    }

    public static CryptoUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A new random AES key of the given size in bits (128, 192 or 256).
     *
     * @throws IllegalStateException if the platform cannot create such a key
     */
    public SecretKey generateRandomAESKey(int keySize) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(AES);
            keyGenerator.init(keySize, createSecureRandom());
            return keyGenerator.generateKey();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot generate AES key of " + keySize + " bits", e);
        }
    }

    /**
     * A new, self-seeding cryptographically strong random generator of the platform default kind.
     */
    public SecureRandom createSecureRandom() {
        return new SecureRandom();
    }

    /**
     * Decodes a Base64 text of 16, 24 or 32 bytes into an AES key; blanks around the text are
     * ignored. Returns null, and logs a warning without the text, when the text is empty, not
     * Base64 or of another length.
     */
    public static SecretKey convertAesKeyStringToSecretKey(String keyString) {
        if (keyString == null || keyString.isBlank()) {
            log.warn("Cannot convert AES key: the key text is empty");
            return null;
        }
        byte[] keyBytes;
        try {
            keyBytes = Base64.getDecoder().decode(keyString.trim());
        } catch (IllegalArgumentException e) {
            log.warn("Cannot convert AES key: the key text is not valid Base64");
            return null;
        }
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            log.warn("Cannot convert AES key: {} bytes is no AES key length (16, 24 or 32)", keyBytes.length);
            return null;
        }
        return new SecretKeySpec(keyBytes, AES);
    }
}
