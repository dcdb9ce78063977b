/*
 * A stand-in for Amplitude's ingestion server, which receives the product improvement program
 * (PIP) events; it is not that server. It listens over HTTPS on 127.0.0.1 (the Amplitude Java SDK
 * only speaks HTTPS), takes the SDK's POSTs to /2/httpapi and /batch, keeps every event it accepts
 * in memory for a caller to read, and answers a good request as the real server does. Its
 * certificate is made on start with the JDK's keytool; the trust store it writes beside it holds
 * the JDK's trusted certificates plus this one, for the JVM that sends to it.
 */
package com.dravanix.stubs.pip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PipServerStandIn implements AutoCloseable {

    /** Password of the key store and of the trust store the stand-in writes. */
    public static final String STORE_PASSWORD = "changeit";

    private static final String KEY_STORE_FILE = "pip-stand-in-keystore.p12";
    private static final String TRUST_STORE_FILE = "pip-stand-in-truststore.p12";
    private static final String ALIAS = "pip-stand-in";

    /**
     * One accepted event: the path it was posted to, the request's API key and the event's
     * fields; properties are maps of the JSON values (String, Long, Double, Boolean, List, Map).
     */
    public record ReceivedEvent(String path, String apiKey, String eventType, String userId, String deviceId,
                                Long sessionId, Map<String, Object> eventProperties,
                                Map<String, Object> userProperties) {
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path trustStore;
    private final List<ReceivedEvent> receivedEvents = new ArrayList<>();

    private PipServerStandIn(final HttpsServer server, final ExecutorService executor, final Path trustStore) {
        this.server = server;
        this.executor = executor;
        this.trustStore = trustStore;
    }

    /**
     * Starts listening on 127.0.0.1 at the port (0 picks a free one). The key store and trust
     * store go to the directory, which is created when missing; an existing key store is reused.
     */
    public static PipServerStandIn start(final int port, final Path directory) throws IOException, GeneralSecurityException {
        Files.createDirectories(directory);
        final Path keyStoreFile = directory.resolve(KEY_STORE_FILE);
        if (!Files.exists(keyStoreFile)) {
            createKeyStore(keyStoreFile);
        }
        final KeyStore keyStore = KeyStore.getInstance(keyStoreFile.toFile(), STORE_PASSWORD.toCharArray());
        final Path trustStore = writeTrustStore(keyStore.getCertificate(ALIAS), directory.resolve(TRUST_STORE_FILE));

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, STORE_PASSWORD.toCharArray());
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        server.setExecutor(executor);
        final PipServerStandIn standIn = new PipServerStandIn(server, executor, trustStore);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The SDK's default endpoint on this stand-in, the value for the client's server URL. */
    public String getHttpApiUrl() {
        return "https://127.0.0.1:" + getPort() + "/2/httpapi";
    }

    /** The SDK's batch endpoint on this stand-in. */
    public String getBatchUrl() {
        return "https://127.0.0.1:" + getPort() + "/batch";
    }

    /**
     * A PKCS12 trust store with the JDK's trusted certificates and the stand-in's, password
     * {@link #STORE_PASSWORD}; a sending JVM uses it as javax.net.ssl.trustStore.
     */
    public Path getTrustStore() {
        return trustStore;
    }

    /** A TLS context that trusts what {@link #getTrustStore()} holds, for a client in this JVM. */
    public SSLContext createClientSslContext() throws IOException, GeneralSecurityException {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(KeyStore.getInstance(trustStore.toFile(), STORE_PASSWORD.toCharArray()));
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    /** The events accepted so far, oldest first. */
    public synchronized List<ReceivedEvent> getReceivedEvents() {
        return List.copyOf(receivedEvents);
    }

    public synchronized void clearReceivedEvents() {
        receivedEvents.clear();
    }

    /**
     * Waits until at least the count of events has arrived or the timeout has passed, and returns
     * the events received by then. The SDK sends in batches, up to ten seconds after an event.
     */
    public synchronized List<ReceivedEvent> awaitEvents(final int count, final Duration timeout) throws InterruptedException {
        final long deadline = System.nanoTime() + timeout.toNanos();
        while (receivedEvents.size() < count) {
            final long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                break;
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return List.copyOf(receivedEvents);
    }

    /**
     * Waits until an event of the type has arrived or the timeout has passed, and returns the
     * events of that type received by then; events of other types, such as ones a client still
     * retries from an earlier server, don't end the wait.
     */
    public synchronized List<ReceivedEvent> awaitEvents(final String eventType, final Duration timeout) throws InterruptedException {
        final long deadline = System.nanoTime() + timeout.toNanos();
        while (receivedEvents.stream().noneMatch(event -> eventType.equals(event.eventType()))) {
            final long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                break;
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return receivedEvents.stream().filter(event -> eventType.equals(event.eventType())).toList();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }

    /**
     * Never answers 413 or 429, the statuses Amplitude sends for a payload that is too large or
     * for too many requests; this stub takes every well-formed request, whatever its size or rate.
     */
    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String path = exchange.getRequestURI().getPath();
            if (!"/2/httpapi".equals(path) && !"/batch".equals(path)) {
                answer(exchange, 404, "{\"code\":404,\"error\":\"Not found\"}");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"code\":405,\"error\":\"Method not allowed\"}");
                return;
            }
            final byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            final Object parsed;
            try {
                parsed = new JsonParser(new String(body, StandardCharsets.UTF_8)).parseDocument();
            } catch (IllegalArgumentException e) {
                answer(exchange, 400, "{\"code\":400,\"error\":\"Invalid JSON request body\"}");
                return;
            }
            if (!(parsed instanceof Map<?, ?> request)) {
                answer(exchange, 400, "{\"code\":400,\"error\":\"Invalid JSON request body\"}");
                return;
            }
            // Any non-blank key is accepted, whereas Amplitude rejects an API key that belongs to
            // no project.
            if (!(request.get("api_key") instanceof String apiKey) || apiKey.isBlank()) {
                answer(exchange, 400, missingField("api_key"));
                return;
            }
            if (!(request.get("events") instanceof List<?> events)) {
                answer(exchange, 400, missingField("events"));
                return;
            }
            final List<ReceivedEvent> accepted = new ArrayList<>();
            final Map<String, List<Integer>> missingFields = new LinkedHashMap<>();
            for (int i = 0; i < events.size(); i++) {
                if (!(events.get(i) instanceof Map<?, ?> event)) {
                    missingFields.computeIfAbsent("event_type", _ -> new ArrayList<>()).add(i);
                    continue;
                }
                final String eventType = text(event.get("event_type"));
                final String userId = text(event.get("user_id"));
                final String deviceId = text(event.get("device_id"));
                if (eventType == null) {
                    missingFields.computeIfAbsent("event_type", _ -> new ArrayList<>()).add(i);
                } else if (userId == null && deviceId == null) {
                    missingFields.computeIfAbsent("user_id", _ -> new ArrayList<>()).add(i);
                } else {
                    accepted.add(new ReceivedEvent(path, apiKey, eventType, userId, deviceId,
                            event.get("session_id") instanceof Long sessionId ? sessionId : null,
                            properties(event.get("event_properties")), properties(event.get("user_properties"))));
                }
            }
            if (!missingFields.isEmpty()) {
                // The real server takes none of a batch when some of its events are invalid.
                answer(exchange, 400, "{\"code\":400,\"error\":\"Request missing required field\","
                        + "\"events_with_missing_fields\":" + toJson(missingFields) + "}");
                return;
            }
            synchronized (this) {
                receivedEvents.addAll(accepted);
                notifyAll();
            }
            answer(exchange, 200, "{\"code\":200,\"events_ingested\":" + accepted.size()
                    + ",\"payload_size_bytes\":" + body.length
                    + ",\"server_upload_time\":" + System.currentTimeMillis() + "}");
        }
    }

    private static String missingField(final String field) {
        return "{\"code\":400,\"error\":\"Request missing required field\",\"missing_field\":\"" + field + "\"}";
    }

    private static String toJson(final Map<String, List<Integer>> indicesByField) {
        final StringBuilder json = new StringBuilder("{");
        indicesByField.forEach((field, indices) -> {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(field).append("\":").append(indices.toString().replace(" ", ""));
        });
        return json.append('}').toString();
    }

    private static void answer(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A non-empty string, else null. */
    private static String text(final Object value) {
        return value instanceof String string && !string.isEmpty() ? string : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> properties(final Object value) {
        return value instanceof Map<?, ?> map ? Collections.unmodifiableMap((Map<String, Object>) map) : Map.of();
    }

    private static void createKeyStore(final Path keyStoreFile) throws IOException {
        final Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        final Process process = new ProcessBuilder(keytool.toString(), "-genkeypair",
                "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true)
                .start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not create the stand-in's certificate: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while creating the stand-in's certificate", e);
        }
    }

    private static Path writeTrustStore(final Certificate certificate, final Path trustStoreFile)
            throws IOException, GeneralSecurityException {
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        final Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(cacerts)) {
            final KeyStore jdkTrust = KeyStore.getInstance(cacerts.toFile(), STORE_PASSWORD.toCharArray());
            for (final String alias : Collections.list(jdkTrust.aliases())) {
                if (jdkTrust.isCertificateEntry(alias)) {
                    trustStore.setCertificateEntry(alias, jdkTrust.getCertificate(alias));
                }
            }
        }
        trustStore.setCertificateEntry(ALIAS, certificate);
        try (OutputStream out = Files.newOutputStream(trustStoreFile)) {
            trustStore.store(out, STORE_PASSWORD.toCharArray());
        }
        return trustStoreFile;
    }

    /**
     * Runs the stand-in until the process ends and prints each event it accepts. Arguments: the
     * port (default 8099) and the directory for the key and trust stores (default
     * ./pip-stand-in).
     */
    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        final Path directory = Path.of(args.length > 1 ? args[1] : "pip-stand-in");
        final PipServerStandIn standIn = start(port, directory);
        System.out.println("PIP server stand-in at " + standIn.getHttpApiUrl()
                + " (trust store " + standIn.getTrustStore().toAbsolutePath() + ", password " + STORE_PASSWORD + ")");
        int printed = 0;
        while (true) {
            final List<ReceivedEvent> events = standIn.awaitEvents(printed + 1, Duration.ofMinutes(1));
            for (; printed < events.size(); printed++) {
                System.out.println("PIP event " + events.get(printed));
            }
        }
    }

    /**
     * Reads the JSON of a request body: objects become maps in field order, arrays lists,
     * integral numbers Long and other numbers Double. Malformed text throws
     * IllegalArgumentException.
     */
    private static final class JsonParser {

        private final String json;
        private int position;

        private JsonParser(final String json) {
            this.json = json;
        }

        private Object parseDocument() {
            final Object value = parseValue();
            skipWhitespace();
            if (position != json.length()) {
                throw error("trailing text");
            }
            return value;
        }

        private Object parseValue() {
            skipWhitespace();
            if (position >= json.length()) {
                throw error("unexpected end");
            }
            final char c = json.charAt(position);
            return switch (c) {
                case '{' -> parseObject();
                case '[' -> parseArray();
                case '"' -> parseString();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> parseNumber();
            };
        }

        private Map<String, Object> parseObject() {
            final Map<String, Object> object = new LinkedHashMap<>();
            position++;
            skipWhitespace();
            if (peek() == '}') {
                position++;
                return object;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw error("field name expected");
                }
                final String name = parseString();
                skipWhitespace();
                expect(':');
                object.put(name, parseValue());
                skipWhitespace();
                if (peek() == ',') {
                    position++;
                } else {
                    expect('}');
                    return object;
                }
            }
        }

        private List<Object> parseArray() {
            final List<Object> array = new ArrayList<>();
            position++;
            skipWhitespace();
            if (peek() == ']') {
                position++;
                return array;
            }
            while (true) {
                array.add(parseValue());
                skipWhitespace();
                if (peek() == ',') {
                    position++;
                } else {
                    expect(']');
                    return array;
                }
            }
        }

        private String parseString() {
            position++;
            final StringBuilder text = new StringBuilder();
            while (true) {
                if (position >= json.length()) {
                    throw error("unterminated string");
                }
                final char c = json.charAt(position++);
                if (c == '"') {
                    return text.toString();
                }
                if (c != '\\') {
                    text.append(c);
                    continue;
                }
                if (position >= json.length()) {
                    throw error("unterminated escape");
                }
                final char escaped = json.charAt(position++);
                switch (escaped) {
                    case '"', '\\', '/' -> text.append(escaped);
                    case 'b' -> text.append('\b');
                    case 'f' -> text.append('\f');
                    case 'n' -> text.append('\n');
                    case 'r' -> text.append('\r');
                    case 't' -> text.append('\t');
                    case 'u' -> {
                        if (position + 4 > json.length()) {
                            throw error("short unicode escape");
                        }
                        try {
                            text.append((char) Integer.parseInt(json.substring(position, position + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("bad unicode escape");
                        }
                        position += 4;
                    }
                    default -> throw error("bad escape");
                }
            }
        }

        private Object parseNumber() {
            final int start = position;
            while (position < json.length() && "+-0123456789.eE".indexOf(json.charAt(position)) >= 0) {
                position++;
            }
            final String number = json.substring(start, position);
            try {
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return Double.parseDouble(number);
                }
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private Object literal(final String word, final Object value) {
            if (!json.startsWith(word, position)) {
                throw error("bad value");
            }
            position += word.length();
            return value;
        }

        private void expect(final char c) {
            if (peek() != c) {
                throw error("'" + c + "' expected");
            }
            position++;
        }

        private char peek() {
            return position < json.length() ? json.charAt(position) : '\0';
        }

        private void skipWhitespace() {
            while (position < json.length() && Character.isWhitespace(json.charAt(position))) {
                position++;
            }
        }

        private IllegalArgumentException error(final String reason) {
            return new IllegalArgumentException("Invalid JSON at " + position + ": " + reason);
        }
    }
}
