/*
 * A stand-in for the host that publishes the current version of the Outlook add-in, the document
 * behind dravanix.outlook.update.version.url; it is not that host. It listens over HTTP on
 * 127.0.0.1 and answers GET /outlook-addin/version.json with the JSON document {"version": "..."}
 * for the version it was given last (404 while it has none), and counts the documents it served.
 */
package com.dravanix.stubs.outlook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class OutlookVersionStandIn implements AutoCloseable {

    public static final String PATH = "/outlook-addin/version.json";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final AtomicInteger served = new AtomicInteger();
    private volatile String version;

    private OutlookVersionStandIn(final int port, final String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one), publishing the version (may be null). */
    public static OutlookVersionStandIn start(final int port, final String version) throws IOException {
        return new OutlookVersionStandIn(port, version);
    }

    /** The url of the version document. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Publishes another version from now on. */
    public void setVersion(final String version) {
        this.version = version;
    }

    /** How many version documents were served. */
    public int getServedCount() {
        return served.get();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String current = version;
            if (!PATH.equals(exchange.getRequestURI().getPath()) || current == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                exchange.sendResponseHeaders(405, -1);
            } else {
                final byte[] body = ("{\"version\":\"" + current.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                served.incrementAndGet();
            }
        }
    }

    /** Runs the stand-in until the process ends. Arguments: the port (default 8094) and the version (default 1.0.0). */
    public static void main(final String[] args) throws Exception {
        final OutlookVersionStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8094,
                args.length > 1 ? args[1] : "1.0.0");
        System.out.println("Outlook add-in version document at " + standIn.getUrl());
        Thread.currentThread().join();
    }
}
