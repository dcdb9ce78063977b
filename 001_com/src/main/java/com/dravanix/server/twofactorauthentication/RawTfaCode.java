/*
 * A freshly generated two-factor code in plaintext, with its expiry, to be sent to the user.
 * hashed() turns it into the TfaCode form that gets stored, and the custom toString keeps the
 * plaintext out of logs.
 */
package com.dravanix.server.twofactorauthentication;

import com.dravanix.util.HashUtil;

/**
 * The plaintext two-factor authentication code as generated server-side, together with its expiry time. The hashed
 * variant is derived via {@link #hashed()}. This is the code the notification services send to the user.
 *
 */
public record RawTfaCode(String value, long expiryTime) {

    /**
     * Derives the stored variant, hashing the plaintext value.
     *
     * @return the hashed code bound to this code's expiry
     */
    public TwoFactorAuthenticator.TfaCode hashed() {
        // The algorithm name must match the one TfaCode.matches uses, or no input can ever match.
        return new TwoFactorAuthenticator.TfaCode(HashUtil.hashTfaCode(value, "SHA-256"), expiryTime);
    }

    // Explicit toString so the plaintext value never leaks through a log statement.
    @Override
    public String toString() {
        return "RawTfaCode[expiryTime=" + expiryTime + "]";
    }
}
