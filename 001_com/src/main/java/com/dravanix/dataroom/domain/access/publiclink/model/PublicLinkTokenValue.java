/*
 * The token of a data room public link, as it appears in the link's path; blank tokens are refused.
 */
package com.dravanix.dataroom.domain.access.publiclink.model;

import lombok.Value;

@Value
public class PublicLinkTokenValue {

    String value;

    public static PublicLinkTokenValue from(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("public link token must not be blank");
        }
        return new PublicLinkTokenValue(value.strip());
    }

    @Override
    public String toString() {
        return value;
    }
}
