/*
 * Precondition checks for arguments and state. Every failed check throws
 * IllegalArgumentException carrying the caller's message.
 */
package com.dravanix.util;

public final class Assert {

    private Assert() {
    }

    /**
     * Fails when the object is null.
     */
    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails when the value is null or "". Whitespace is not trimmed, so "  " passes.
     */
    public static void notNullOrEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails when the expression is false.
     */
    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails when the expression is false or null, so an unset flag counts as false.
     */
    public static void isTrue(Boolean expression, String message) {
        isTrue(Boolean.TRUE.equals(expression), message);
    }

    /**
     * Fails when the expression is true.
     */
    public static void isFalse(boolean expression, String message) {
        if (expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails when the number is 0 or below.
     */
    public static void notZeroOrNegative(int number, String message) {
        if (number <= 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails when the object is null or not an instance of the type, so a later cast to the type
     * is safe.
     */
    public static void isAssignableFrom(Object object, Class<?> type) {
        notNull(type, "Type to check against must not be null");
        if (object == null) {
            throw new IllegalArgumentException("Null is not an instance of " + type.getName());
        }
        if (!type.isAssignableFrom(object.getClass())) {
            throw new IllegalArgumentException(
                    "Object of type " + object.getClass().getName() + " is not an instance of " + type.getName());
        }
    }
}
