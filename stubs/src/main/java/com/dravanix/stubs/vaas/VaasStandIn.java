/*
 * A stand-in for the Verdict-as-a-Service (VaaS) cloud malware scanner; it is not one. It listens
 * over HTTP on 127.0.0.1, takes uploads (POST /files, answered 201 with the content's "sha256") and
 * answers report requests (GET /files/{sha256}/report) with a verdict: Malicious for the hashes it
 * is told about (the EICAR test file from the start), Clean for other content it was sent, and
 * Unknown for hashes it has never seen. It keeps every request for a caller to read.
 */
package com.dravanix.stubs.vaas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VaasStandIn implements AutoCloseable {

    /** SHA-256 of the 68-byte EICAR anti-malware test file. */
    public static final String EICAR_SHA256 = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f";

    private static final Pattern REPORT_PATH = Pattern.compile("/files/([0-9a-fA-F]{64})/report");

    /**
     * One request as it came: method, path, the request id of its tracestate header
     * ("vaasrequestid=...", else null) and the number of body bytes.
     */
    public record ReceivedRequest(String method, String path, String requestId, long bodyBytes) {
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Map<String, String> maliciousHashes = new ConcurrentHashMap<>(Map.of(EICAR_SHA256, "EICAR-Test-File"));
    private final Set<String> uploadedHashes = new HashSet<>();
    private final List<ReceivedRequest> received = new ArrayList<>();

    private VaasStandIn(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one). */
    public static VaasStandIn start(final int port) throws IOException {
        return new VaasStandIn(port);
    }

    /** The base url a server stores for this scanner. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes content with this SHA-256 (lower-case hex) Malicious, named by the detection. */
    public void markMalicious(final String sha256, final String detection) {
        maliciousHashes.put(sha256, detection);
    }

    public synchronized List<ReceivedRequest> getReceivedRequests() {
        return List.copyOf(received);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getPath();
            final Matcher report = REPORT_PATH.matcher(path);
            final Body body = read(exchange.getRequestBody());
            synchronized (this) {
                received.add(new ReceivedRequest(method, path, requestId(exchange), body.size()));
            }
            if ("/files".equals(path) && "POST".equals(method)) {
                synchronized (this) {
                    uploadedHashes.add(body.sha256());
                }
                answer(exchange, 201, "{\"sha256\":\"" + body.sha256() + "\"}");
            } else if (report.matches() && "GET".equals(method)) {
                answer(exchange, 200, report(report.group(1).toLowerCase(Locale.ROOT)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private String report(final String sha256) {
        final String detection = maliciousHashes.get(sha256);
        final String verdict;
        synchronized (this) {
            verdict = detection != null ? "Malicious" : uploadedHashes.contains(sha256) ? "Clean" : "Unknown";
        }
        return "{\"sha256\":\"" + sha256 + "\",\"verdict\":\"" + verdict + "\",\"detection\":"
                + (detection != null ? "\"" + detection + "\"" : "null") + "}";
    }

    private static String requestId(final HttpExchange exchange) {
        final String tracestate = exchange.getRequestHeaders().getFirst("tracestate");
        if (tracestate == null) {
            return null;
        }
        for (final String entry : tracestate.split(",")) {
            final String[] keyValue = entry.trim().split("=", 2);
            if (keyValue.length == 2 && "vaasrequestid".equals(keyValue[0])) {
                return keyValue[1];
            }
        }
        return null;
    }

    private record Body(String sha256, long size) {
    }

    /** Reads a request body to its end. */
    private static Body read(final InputStream body) throws IOException {
        try (DigestInputStream in = new DigestInputStream(body, MessageDigest.getInstance("SHA-256"))) {
            final long size = in.transferTo(OutputStream.nullOutputStream());
            return new Body(HexFormat.of().formatHex(in.getMessageDigest().digest()), size);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Runs the stand-in until the process ends, printing each request. Argument: the port (default 8097). */
    public static void main(final String[] args) throws Exception {
        final VaasStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8097);
        System.out.println("VaaS stand-in at " + standIn.getUrl());
        for (int printed = 0; ; Thread.sleep(1000)) {
            final List<ReceivedRequest> requests = standIn.getReceivedRequests();
            for (; printed < requests.size(); printed++) {
                System.out.println("VaaS request " + requests.get(printed));
            }
        }
    }
}
