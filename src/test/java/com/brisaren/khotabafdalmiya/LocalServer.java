/*
 * Serves in-memory pages from the JDK HttpServer on localhost:8800 to the code under test. Tests
 * register a path with a content type and body through put, even after start, because the map is
 * concurrent and read on every request. Unregistered paths get a 404 with no body. close stops the
 * server, so try-with-resources frees the port for the next test.
 */
package com.brisaren.khotabafdalmiya;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test server on localhost:8800, where the track arrays point; serves what a test puts in it. */
final class LocalServer implements AutoCloseable {
    static final String BASE = "http://localhost:8800/";
    private final HttpServer server;
    /**
     * The key is the exact request path without query; the value is {content type String, body
     * byte[]}.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        server = bind();
        server.createContext("/", exchange -> {
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : (byte[]) page[1];
            if (page != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
            }
            // HttpServer takes -1 as "no body", while 0 would mean chunked, so an empty or missing
            // page sends none.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Other test runs on this machine may hold the port for a while: waits for it. */
    private static HttpServer bind() throws IOException {
        // Up to 600 tries, 200 ms apart (about two minutes), then the last BindException is
        // rethrown; an interrupt during the wait rethrows it at once.
        for (int tries = 1; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", 8800), 0);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /** Serves body at path (e.g. "/list.m3u") with the given content type. */
    LocalServer put(String path, String contentType, byte[] body) {
        pages.put(path, new Object[] {contentType, body});
        return this;
    }

    LocalServer put(String path, String contentType, String body) {
        return put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Zero delay: open exchanges are not waited for.
        server.stop(0);
    }
}
