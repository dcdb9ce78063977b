/*
 * Builds the HTTP clients the server calls other hosts with: TLS trusts what the server's
 * outgoing connections trust (the JDK's and the system's certificates and those installed in the
 * server's keystore, see DRAVANIXSslSocketFactory), with fixed connect and read timeouts.
 */
package com.dravanix.config.application;

import com.dravanix.security.ssl.DRAVANIXSslSocketFactory;

import java.time.Duration;

import javax.net.ssl.X509TrustManager;

import nl.altindag.ssl.SSLFactory;

import okhttp3.OkHttpClient;

import org.springframework.stereotype.Component;

@Component
public class OutboundHttpClientProvider {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Taking the factory's bean makes sure it exists first, so the certificates installed in the
     * keystore are trusted too.
     */
    public OutboundHttpClientProvider(DRAVANIXSslSocketFactory sslSocketFactory) {
    }

    /**
     * A new client on every call; the keystore is read anew, so a certificate installed since is
     * trusted by the next client built.
     */
    public OkHttpClient build() {
        SSLFactory sslFactory = DRAVANIXSslSocketFactory.createSslFactory();
        X509TrustManager trustManager = sslFactory.getTrustManager()
                .orElseThrow(() -> new IllegalStateException("No trust material for outbound HTTP connections"));
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslFactory.getSslSocketFactory(), trustManager)
                .connectTimeout(CONNECT_TIMEOUT)
                .readTimeout(READ_TIMEOUT)
                .build();
    }
}
