/*
 * Runs ClamAV's clamd (Debian's clamav-daemon) for the tests that scan content: started once per
 * test JVM on a free port of 127.0.0.1, with a temporary config and a database folder that holds a
 * single test signature written on the spot (no signature download), and stopped when the JVM
 * exits. The signature matches SIGNED_CONTENT wherever it occurs in scanned content.
 */
package com.dravanix.server.manager.review;

import com.dravanix.LocalProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;

/**
 * The daemon is taken from the system property {@value #BINARY_PROPERTY}, else /usr/sbin/clamd.
 */
public final class ClamdServer {

    public static final String HOST = "127.0.0.1";
    /**
     * Content the test signature detects, alone or embedded in other bytes.
     */
    public static final String SIGNED_CONTENT = "DRAVANIX-CLAMD-TEST-SIGNATURE";
    /**
     * The name clamd reports for the test signature (it marks signatures from unsigned databases
     * as unofficial).
     */
    public static final String SIGNATURE_NAME = "Dravanix.Test.Signature.UNOFFICIAL";

    static final String BINARY_PROPERTY = "clamd";
    private static final Duration START_TIMEOUT = Duration.ofMinutes(1);

    private static Integer port;

    private ClamdServer() {
    }

    /**
     * The port clamd listens on at {@link #HOST}; the first call starts it.
     */
    public static synchronized int port() {
        if (port == null) {
            port = start();
        }
        return port;
    }

    private static int start() {
        try {
            Path binary = binary();
            Path root = Files.createTempDirectory("clamd");
            Path database = Files.createDirectory(root.resolve("db"));
            Files.writeString(database.resolve("test.ndb"), "Dravanix.Test.Signature:0:*:"
                    + HexFormat.of().formatHex(SIGNED_CONTENT.getBytes(StandardCharsets.US_ASCII)) + "\n");
            int freePort = LocalProcess.freePort();
            Path config = root.resolve("clamd.conf");
            Files.writeString(config, String.join("\n",
                    "DatabaseDirectory " + database,
                    "TemporaryDirectory " + Files.createDirectory(root.resolve("tmp")),
                    "TCPAddr " + HOST,
                    "TCPSocket " + freePort,
                    "Foreground yes",
                    ""));
            LocalProcess.start("clamd", root, List.of(binary.toString(), "--config-file=" + config), START_TIMEOUT,
                    () -> answersPing(freePort));
            return freePort;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not start clamd", e);
        }
    }

    private static Path binary() {
        String configured = System.getProperty(BINARY_PROPERTY);
        Path binary = Path.of(configured != null && !configured.isBlank() ? configured : "/usr/sbin/clamd");
        if (!Files.isExecutable(binary)) {
            throw new IllegalStateException("clamd not found at " + binary
                    + "; install Debian's clamav-daemon or set -D" + BINARY_PROPERTY);
        }
        return binary;
    }

    /**
     * Sends clamd's PING; it answers PONG once its database is loaded.
     */
    private static boolean answersPing(int port) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, port), 1000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write("zPING\0".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            return "PONG\0".equals(new String(in.readNBytes(5), StandardCharsets.US_ASCII));
        }
    }
}
