/*
 * Names the constraint a value broke, so a ValidationError can say which limit applied (for
 * example MAX_LENGTH with the value 200).
 */
package com.dravanix.domain.commons.model;

public enum ValidationConstraintName {
    MAX_LENGTH
}
