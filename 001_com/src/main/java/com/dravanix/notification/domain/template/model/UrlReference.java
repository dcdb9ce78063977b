/*
 * An absolute http or https URL that passed HttpReference.from. It prints as the URL itself.
 */
package com.dravanix.notification.domain.template.model;

import java.net.URI;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = false)
public final class UrlReference extends HttpReference {

    private final URI uri;

    UrlReference(URI uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
