package com.rallerel.apktime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The store server for tests: answers each path with the status and body set for it, else 404, after delayMillis. */
class TestStore {

    private final HttpServer server;

    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();

    /**
     * Counts requests per path. The count is raised before the delay, so a test sees that a
     * request arrived while its answer still waits.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    volatile long delayMillis;

    TestStore() throws Exception {
        URI base = URI.create(System.getProperty("apktime.base_url"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            LockSupport.parkNanos(delayMillis * 1_000_000L);
            byte[] body = bodies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpServer takes as no body at all; a
            // path never served answers 404.
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 404), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void serve(String path, int status, String body) {
        statuses.put(path, status);
        bodies.put(path, body);
    }

    void stop() {
        server.stop(0);
    }

    /** Runs the main looper until done, for ten seconds at most, as Volley delivers there. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of idling and a 20 ms sleep make the ten seconds; the final check tells the
        // caller whether the condition came true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
