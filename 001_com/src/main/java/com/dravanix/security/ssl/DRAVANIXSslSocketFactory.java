/*
 * Builds the TLS material the server uses for its outgoing connections: the JDK's trusted
 * certificates together with those the operating system trusts.
 */
package com.dravanix.security.ssl;

import nl.altindag.ssl.SSLFactory;

public final class DRAVANIXSslSocketFactory {

    private DRAVANIXSslSocketFactory() {
    }

    public static SSLFactory createSslFactory() {
        return SSLFactory.builder()
                .withDefaultTrustMaterial()
                .withSystemTrustMaterial()
                .build();
    }
}
