/*
 * A stand-in for Microsoft Entra ID's login endpoint and the Microsoft Graph API behind
 * dravanix.integrations.microsoft.entra.login.url and dravanix.integrations.microsoft.graph.url;
 * it is neither. It listens over HTTP on 127.0.0.1 and holds one app registration (tenant, client
 * id and the client secrets it is given, each with its end). POST /{tenant}/oauth2/v2.0/token
 * grants a bearer token for the client-credentials grant with a current secret of the app and the
 * scope {url}/.default, else answers Entra's OAuth error; GET
 * /v1.0/applications(appId='{client id}') with that token answers the app's passwordCredentials
 * as Graph lists them (the secret itself only as its first three characters, the "hint").
 */
package com.dravanix.stubs.entra;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class EntraStandIn implements AutoCloseable {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final String tenantId;
    private final String clientId;
    /** The app's client secrets (text, end), each with the key id Graph lists it under. */
    private final Map<String, Instant> secretEnds = new LinkedHashMap<>();
    private final Map<String, UUID> secretKeyIds = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private EntraStandIn(final int port, final String tenantId, final String clientId) throws IOException {
        this.tenantId = tenantId;
        this.clientId = clientId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one) for the app of the tenant. */
    public static EntraStandIn start(final int port, final String tenantId, final String clientId) throws IOException {
        return new EntraStandIn(port, tenantId, clientId);
    }

    /** The base url of both the login endpoint and Graph. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Gives the app a client secret that works until the end. */
    public synchronized void addSecret(final String secretText, final Instant end) {
        secretEnds.put(secretText, end);
        secretKeyIds.putIfAbsent(secretText, UUID.randomUUID());
    }

    public synchronized void removeSecret(final String secretText) {
        secretEnds.remove(secretText);
        secretKeyIds.remove(secretText);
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
            if (path.equals("/" + tenantId + "/oauth2/v2.0/token") && "POST".equals(method)) {
                token(exchange);
            } else if (path.equals("/v1.0/applications(appId='" + clientId + "')") && "GET".equals(method)) {
                application(exchange);
            } else if (path.endsWith("/oauth2/v2.0/token")) {
                answer(exchange, 400, oauthError("invalid_tenant", "AADSTS90002: Tenant not found."));
            } else if (path.startsWith("/v1.0/applications")) {
                answer(exchange, 404, graphError("Request_ResourceNotFound", "Resource does not exist."));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private void token(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final Instant end;
        synchronized (this) {
            end = secretEnds.get(form.getOrDefault("client_secret", ""));
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            answer(exchange, 400, oauthError("unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type."));
        } else if (!clientId.equals(form.get("client_id"))) {
            answer(exchange, 400, oauthError("unauthorized_client", "AADSTS700016: Application not found in the directory."));
        } else if (end == null) {
            answer(exchange, 401, oauthError("invalid_client", "AADSTS7000215: Invalid client secret provided."));
        } else if (end.isBefore(Instant.now())) {
            answer(exchange, 401, oauthError("invalid_client", "AADSTS7000222: The provided client secret keys are expired."));
        } else if (!(getUrl() + "/.default").equals(form.get("scope"))) {
            answer(exchange, 400, oauthError("invalid_scope", "AADSTS1002012: The provided value for scope is not valid."));
        } else {
            final String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"" + token + "\"}");
        }
    }

    private void application(final HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            answer(exchange, 401, graphError("InvalidAuthenticationToken", "Access token is empty or invalid."));
            return;
        }
        final String credentials;
        synchronized (this) {
            credentials = secretEnds.entrySet().stream()
                    .map(secret -> "{\"keyId\":\"" + secretKeyIds.get(secret.getKey()) + "\",\"displayName\":null,\"hint\":"
                            + quoted(secret.getKey().substring(0, Math.min(3, secret.getKey().length())))
                            + ",\"endDateTime\":\"" + secret.getValue().truncatedTo(ChronoUnit.SECONDS) + "\",\"secretText\":null}")
                    .collect(Collectors.joining(",", "[", "]"));
        }
        answer(exchange, 200, "{\"@odata.context\":\"" + getUrl() + "/v1.0/$metadata#applications(passwordCredentials)/$entity\","
                + "\"passwordCredentials\":" + credentials + "}");
    }

    private static Map<String, String> form(final String body) {
        final Map<String, String> form = new HashMap<>();
        for (final String pair : body.split("&")) {
            final String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String oauthError(final String error, final String description) {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\",\"error_codes\":["
                + description.substring(6, description.indexOf(':')) + "]}";
    }

    private static String graphError(final String code, final String message) {
        return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}";
    }

    private static String quoted(final String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Runs the stand-in until the process ends. Arguments: port (default 8095), tenant id, client
     * id, a client secret and the days it stays valid (defaults: tenant, client, secret, 14).
     */
    public static void main(final String[] args) throws Exception {
        final EntraStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095,
                args.length > 1 ? args[1] : "tenant", args.length > 2 ? args[2] : "client");
        final String secret = args.length > 3 ? args[3] : "secret";
        final Instant end = Instant.now().plus(args.length > 4 ? Long.parseLong(args[4]) : 14, ChronoUnit.DAYS);
        standIn.addSecret(secret, end);
        System.out.println("Entra stand-in at " + standIn.getUrl() + " (login and Graph), secret '" + secret + "' valid until " + end);
        Thread.currentThread().join();
    }
}
