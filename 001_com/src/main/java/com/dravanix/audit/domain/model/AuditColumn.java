/*
 * A column of the audit details, the key under which an event stores one value. Each domain names
 * its columns in an enum implementing this interface; the constant's name is the stored key.
 */
package com.dravanix.audit.domain.model;

public interface AuditColumn {

    String name();
}
