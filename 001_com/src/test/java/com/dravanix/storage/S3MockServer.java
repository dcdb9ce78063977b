/*
 * Runs Adobe's S3Mock as a separate process for the tests that need an S3 endpoint: its
 * standalone jar is started with this JVM's java on a free port, once per test JVM, and stopped
 * when the JVM exits. S3Mock serves plain HTTP with path-style bucket addresses and keeps its
 * objects in a temporary folder.
 */
package com.dravanix.storage;

import com.dravanix.LocalProcess;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * The jar is taken from the system property {@value #JAR_PROPERTY} or else from the local Maven
 * repository ({@code maven.repo.local}, by default ~/.m2/repository), where
 * {@code com.adobe.testing:s3mock:}{@value #VERSION}{@code :jar:exec} must have been resolved.
 */
public final class S3MockServer {

    static final String VERSION = "5.2.3";
    static final String JAR_PROPERTY = "s3mock.jar";
    private static final Duration START_TIMEOUT = Duration.ofMinutes(2);

    private static String endpoint;

    private S3MockServer() {
    }

    /**
     * The server's address, such as "http://127.0.0.1:41234"; the first call starts it.
     */
    public static synchronized String endpoint() {
        if (endpoint == null) {
            endpoint = start();
        }
        return endpoint;
    }

    private static String start() {
        try {
            Path jar = jar();
            Path root = Files.createTempDirectory("s3mock");
            int port = LocalProcess.freePort();
            String address = "http://127.0.0.1:" + port;
            LocalProcess.start("S3Mock", root, List.of(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Xmx512m",
                    "-jar", jar.toString(),
                    "--http.port=" + port,
                    // S3Mock always opens an HTTPS connector as well; let it pick any free port
                    "--server.port=0",
                    "--com.adobe.testing.s3mock.store.root=" + root,
                    "--spring.main.banner-mode=off"), START_TIMEOUT, () -> answersBucketList(address));
            return address;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not start S3Mock", e);
        }
    }

    private static Path jar() {
        String configured = System.getProperty(JAR_PROPERTY);
        Path jar = configured != null && !configured.isBlank()
                ? Path.of(configured)
                : Path.of(System.getProperty("maven.repo.local", Path.of(System.getProperty("user.home"), ".m2", "repository").toString()),
                        "com", "adobe", "testing", "s3mock", VERSION, "s3mock-" + VERSION + "-exec.jar");
        if (!Files.isRegularFile(jar)) {
            throw new IllegalStateException("S3Mock jar not found at " + jar + "; resolve com.adobe.testing:s3mock:" + VERSION
                    + ":jar:exec or set -D" + JAR_PROPERTY);
        }
        return jar;
    }

    private static boolean answersBucketList(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(address + "/").toURL().openConnection();
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(5000);
        try {
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }
}
