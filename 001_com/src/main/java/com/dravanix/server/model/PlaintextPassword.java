/*
 * Wraps a raw password that may be null, and builds it only through from. That method rejects
 * values over 200 characters, and for non-null values it also rejects blank ones and ones that do
 * not match the policy regex, returning a vavr Either with an Error on the left. An accepted value
 * is read back as an Optional or turned into a HashedPassword with a supplied encoder.
 */
package com.dravanix.server.model;

import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Model for internal use, needed to protect plaintext passwords.
 */
@AllArgsConstructor
public class PlaintextPassword {
    /** The raw string value (may be null, but will never be represented as optional in this class) */
    private final String value;

    /**
     * Creates a plaintext password, or returns an error if the password is too long or not compliant with the policy
     *
     * @param value
     *         The raw string value to process
     * @param passwordPolicyRegex
     *         The password policy regex
     * @return The password, or the error describing why it was rejected
     */
    public static Either<Error, PlaintextPassword> from(String value, String passwordPolicyRegex) {
        // Length is checked before the policy, so a 201-character value fails with the length
        // message even if it would match the policy; a null value skips this check.
        if (value != null && value.length() > 200) {
            return Result.fail(new Error("Password exceeds the maximum length"));
        }

        final var password = new PlaintextPassword(value);

        // A null value skips validation entirely and succeeds, giving a password whose getValue is
        // empty.
        if ((value != null) && !password.isValidPassword(passwordPolicyRegex)) {
            return Result.fail(new Error("Password does not match password policy"));
        }

        return Result.success(password);
    }

    /**
     * Returns an optional representation of the value (value may be null, but the optional will never be null)
     *
     * @return The optional value
     */
    public Optional<String> getValue() {
        return Optional.ofNullable(value);
    }

    /**
     * Checks if the password is valid according to the specified policy (or just for blankness if no policy is
     * present)
     *
     * @param passwordPolicyRegex
     *         The password policy
     * @return true if the password is not blank and compliant with the policy
     */
    private boolean isValidPassword(final String passwordPolicyRegex) {
        // Blank values fail even when no policy is set: "   " with an empty regex is rejected by
        // the first check.
        return !isBlank(value) && isCompliant(value, passwordPolicyRegex);
    }

    /**
     * Encodes the password using the specified password encoder
     *
     * @param passwordEncoder
     *         The password encoder
     * @return A hashed password representation
     */
    public HashedPassword hash(final PasswordEncoder passwordEncoder) {
        return new HashedPassword(passwordEncoder.encode(value));
    }

    /**
     * Checks if the provided password is compliant with the password policy - if there is no policy (blank regex) then
     * Passwords are regarded to be compliant
     *
     * @param password
     *         The password to be checked for compliance
     * @param passwordPolicyRegex
     *         The password policy
     * @return true if the password matches the policy or no policy is given
     */
    private boolean isCompliant(final String password, final String passwordPolicyRegex) {
        // matches() requires the whole password to match, so with the policy ".{8,}" the value
        // "abc" fails while "abcdefgh" passes. The regex is compiled on every call, and a
        // malformed one throws PatternSyntaxException.
        return !isBlank(passwordPolicyRegex) ?
                Pattern.compile(passwordPolicyRegex).matcher(password).matches() :
                true;
    }

    /**
     * Convenience method to check a string for emptiness, null or content composed of only whitespace
     *
     * @param string
     *         The string to be checked for (null, empty or whitespace only) blankness
     * @return true if the string is blank
     */
    private boolean isBlank(final String string) {
        return StringUtils.isBlank(string);
    }
}
