/*
 * Turns a licence key as it is pasted or configured (Base64 text, possibly wrapped over several
 * lines) into the key's bytes. It only undoes that transport encoding; whether the bytes are a
 * valid licence is for the licence manager to decide.
 */
package com.dravanix.server.license;

import com.dravanix.license.LicenseException;

import java.util.Base64;

public final class DeserializeLicense {

    private DeserializeLicense() {
    }

    /**
     * The bytes of the Base64-encoded key; whitespace such as line breaks is ignored.
     *
     * @throws LicenseException when no key is given
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decodeLicenseKey(final String licenseKey) throws LicenseException {
        if (licenseKey == null || licenseKey.isBlank()) {
            throw new LicenseException("No licence key given");
        }
        return Base64.getDecoder().decode(licenseKey.replaceAll("\\s", ""));
    }
}
