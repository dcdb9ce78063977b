/*
 * The part of the program a stored file belongs to, which takes the file once it is uploaded.
 */
package com.dravanix.storage.common;

public enum OwningContext {
    SECUMAILS
}
