/*
 * Builds the TLS material the server uses for its outgoing connections: the JDK's trusted
 * certificates together with those the operating system trusts and, once Spring has created this
 * class's one instance, the certificates an administrator installed in the server's keystore
 * (DravanixSslKeyStoreService). Built before that, for instance while logging starts, it holds the
 * JDK's and the system's certificates only.
 */
package com.dravanix.security.ssl;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import nl.altindag.ssl.SSLFactory;

import org.springframework.stereotype.Component;

@Component
public final class DRAVANIXSslSocketFactory {

    private static final AtomicReference<DravanixSslKeyStoreService> KEY_STORE_SERVICE = new AtomicReference<>();

    DRAVANIXSslSocketFactory(DravanixSslKeyStoreService keyStoreService) {
        KEY_STORE_SERVICE.set(keyStoreService);
    }

    /**
     * Reads the keystore anew on every call, so a certificate installed since is trusted by the
     * next factory built. A keystore that cannot be read fails the call.
     */
    public static SSLFactory createSslFactory() {
        var builder = SSLFactory.builder()
                .withDefaultTrustMaterial()
                .withSystemTrustMaterial();
        var keyStoreService = KEY_STORE_SERVICE.get();
        if (keyStoreService != null) {
            var installed = new ArrayList<Certificate>(keyStoreService.getCertificates().values());
            if (!installed.isEmpty()) {
                builder.withTrustMaterial(installed);
            }
        }
        return builder.build();
    }
}
