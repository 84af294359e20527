/*
 * Starts two loopback HttpServer instances when the class loads and keeps them for the life of the
 * JVM. One answers provider API calls with whatever JSON the tests have put in kuaiAnswer and
 * jgAnswer; the other acts as a forward proxy. Both record each request, the API its path and the
 * proxy its absolute request URI, so tests can assert which were hit. kuai and jg build answers
 * that point a provider at a given loopback port.
 */
package com.calnelor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loopback doubles of the proxy providers: an API handing out proxies in the Kuai and JG JSON shapes, and a forward
 * proxy that answers the check host with "ok" and relays GETs to loopback addresses (nothing else).
 */
public final class ProxyDoubles {

    public static final String CHECK_HOST = "checkip.proxycheck.example";
    /**
     * A port found free by binding and then closing a socket; nothing listens on it, so
     * connections to it are refused.
     */
    public static final int DEAD_PORT = RedisTestBase.freePort();
    public static final HttpServer API = start(ProxyDoubles::api);
    public static final HttpServer PROXY = start(ProxyDoubles::proxy);
    // what each API path answers; the requests each double received
    public static volatile String kuaiAnswer = "{\"code\":1}";
    public static volatile String jgAnswer = "{\"data\":[]}";
    public static final List<String> API_HITS = new CopyOnWriteArrayList<>();
    public static final List<String> PROXY_HITS = new CopyOnWriteArrayList<>();

    private ProxyDoubles() {
    }

    public static String apiUrl(String path) {
        return "http://127.0.0.1:" + API.getAddress().getPort() + path;
    }

    public static int proxyPort() {
        return PROXY.getAddress().getPort();
    }

    public static String kuai(int port) {
        return "{\"code\":0,\"data\":{\"proxy_list\":[\"127.0.0.1:" + port + ",1,shanghai\"]}}";
    }

    public static String jg(int port) {
        return "{\"code\":0,\"data\":[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"expire_time\":\"2099-01-01 00:00:00\"}]}";
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        API_HITS.add(path);
        // Any path that does not end in /kuai gets the JG answer.
        reply(exchange, 200, path.endsWith("/kuai") ? kuaiAnswer : jgAnswer);
    }

    private static void proxy(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        PROXY_HITS.add(uri.toString());
        // A forward proxy receives the absolute URI, so the target host can be read from the
        // request line.
        if (CHECK_HOST.equals(uri.getHost())) {
            reply(exchange, 200, "ok");
        } else if ("127.0.0.1".equals(uri.getHost()) && "GET".equals(exchange.getRequestMethod())) {
            // Proxy.NO_PROXY sends the relay straight to the target and ignores any JVM-wide proxy
            // setting. A 4xx or 5xx from the target makes getInputStream throw, and the wrapper in
            // start turns that into a 500.
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
            try (InputStream in = conn.getInputStream()) {
                reply(exchange, conn.getResponseCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } else {
            reply(exchange, 502, "not relayed");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // the JG handler reads its answer as an HtmlPage
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static HttpServer start(HttpHandler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try {
                    handler.handle(exchange);
                } catch (IOException e) {
                    reply(exchange, 500, e.toString());
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
