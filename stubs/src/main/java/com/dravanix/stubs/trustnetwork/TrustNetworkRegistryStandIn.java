/*
 * A stand-in for the trust-network registry behind dravanix.trustnetworks.registry.url; it is not
 * one. It listens over HTTP on 127.0.0.1 and answers GET /trust-network/peers with the JSON array
 * of the peer servers it was given, each as {"uuid", "url", "token"}, in the order they were
 * listed; a peer put again takes the new url and token.
 */
package com.dravanix.stubs.trustnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class TrustNetworkRegistryStandIn implements AutoCloseable {

    public static final String PATH = "/trust-network/peers";

    private record Peer(String url, String token) {
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Map<UUID, Peer> peers = new LinkedHashMap<>();

    private TrustNetworkRegistryStandIn(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one) with no peer listed. */
    public static TrustNetworkRegistryStandIn start(final int port) throws IOException {
        return new TrustNetworkRegistryStandIn(port);
    }

    /** The url of the peer list. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Lists the peer server, or lists it anew with this url and token. */
    public synchronized void putPeer(final UUID uuid, final String url, final String token) {
        peers.put(uuid, new Peer(url, token));
    }

    public synchronized void removePeer(final UUID uuid) {
        peers.remove(uuid);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                exchange.sendResponseHeaders(405, -1);
            } else {
                final String list;
                synchronized (this) {
                    list = peers.entrySet().stream()
                            .map(peer -> "{\"uuid\":\"" + peer.getKey() + "\",\"url\":" + quoted(peer.getValue().url())
                                    + ",\"token\":" + quoted(peer.getValue().token()) + "}")
                            .collect(Collectors.joining(",", "[", "]"));
                }
                final byte[] body = list.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        }
    }

    private static String quoted(final String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Runs the stand-in until the process ends. Arguments: the port (default 8096, the default
     * registry url's), then the peers as uuid=url=token.
     */
    public static void main(final String[] args) throws Exception {
        final TrustNetworkRegistryStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
        for (int i = 1; i < args.length; i++) {
            final String[] peer = args[i].split("=", 3);
            standIn.putPeer(UUID.fromString(peer[0]), peer[1], peer[2]);
        }
        System.out.println("Trust-network registry stand-in at " + standIn.getUrl());
        Thread.currentThread().join();
    }
}
