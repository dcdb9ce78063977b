/*
 * Wrong authenticator-app codes of one user within one window: the count, when the first of them
 * came and when the window ends (epoch milliseconds).
 */
package com.dravanix.tfa.domain.app.application;

import java.io.Serializable;

public record TfaAuthAppFailures(int count, long startedAt, long expiresAt) implements Serializable {

    public boolean isExpiredAt(final long now) {
        return now >= expiresAt;
    }
}
