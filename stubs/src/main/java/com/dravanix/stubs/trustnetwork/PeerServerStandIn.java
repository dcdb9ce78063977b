/*
 * A stand-in for a peer server of the trust network (another instance of this program); it is
 * not one. It listens over HTTP on 127.0.0.1, takes the peer events POSTed to
 * /api/trust-networks/peer-events, keeps each with its x-peer-token header for a caller to read,
 * and answers 202 Accepted as a peer does; a request without a token is refused with 401.
 */
package com.dravanix.stubs.trustnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class PeerServerStandIn implements AutoCloseable {

    public static final String PATH = "/api/trust-networks/peer-events";

    /** One accepted event: the token it came with and its JSON body. */
    public record ReceivedEvent(String token, String body) {
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final List<ReceivedEvent> received = new ArrayList<>();

    private PeerServerStandIn(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one). */
    public static PeerServerStandIn start(final int port) throws IOException {
        return new PeerServerStandIn(port);
    }

    /** The base url a server stores for this peer. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits until the count of events has arrived or the timeout has passed; returns what came. */
    public synchronized List<ReceivedEvent> awaitEvents(final int count, final Duration timeout) throws InterruptedException {
        final long deadline = System.nanoTime() + timeout.toNanos();
        long remaining;
        while (received.size() < count && (remaining = deadline - System.nanoTime()) > 0) {
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return List.copyOf(received);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String token = exchange.getRequestHeaders().getFirst("x-peer-token");
            final int status;
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                status = 404;
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (token == null || token.isBlank()) {
                status = 401;
            } else {
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    received.add(new ReceivedEvent(token, body));
                    notifyAll();
                }
                status = 202;
            }
            exchange.sendResponseHeaders(status, -1);
        }
    }

    /** Runs the stand-in until the process ends, printing each event. Argument: the port (default 8098). */
    public static void main(final String[] args) throws Exception {
        final PeerServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
        System.out.println("Peer server stand-in at " + standIn.getUrl());
        for (int printed = 0; ; ) {
            final List<ReceivedEvent> events = standIn.awaitEvents(printed + 1, Duration.ofMinutes(1));
            for (; printed < events.size(); printed++) {
                System.out.println("Peer event " + events.get(printed));
            }
        }
    }
}
