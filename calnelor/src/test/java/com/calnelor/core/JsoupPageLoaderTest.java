/*
 * Checks JsoupPageLoader against a loopback HttpServer that echoes each request's query string and
 * User-Agent into the page. Also checks the two proxy makers: RoundProxyMaker hands out its
 * proxies in turn, starting from the second, and RandomProxyMaker reaches every proxy over many
 * picks. Both return null while they hold no proxies.
 */
package com.calnelor.core;

import com.calnelor.core.loader.strategy.JsoupPageLoader;
import com.calnelor.core.proxy.strategy.RandomProxyMaker;
import com.calnelor.core.proxy.strategy.RoundProxyMaker;
import com.sun.net.httpserver.HttpServer;
import com.xuxueli.crawler.model.PageRequest;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JsoupPageLoaderTest {

    @Test
    void aPageIsLoadedWithTheRequestsParameters() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/orders", exchange -> {
            // The handler writes the query and the User-Agent into elements with ids q and ua, so
            // the assertions see exactly what the loader sent.
            String body = "<html><head><title>orders</title></head><body><p id='q'>" + exchange.getRequestURI().getQuery()
                    + "</p><p id='ua'>" + exchange.getRequestHeaders().getFirst("User-Agent") + "</p></body></html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing the exchange ends the response, whose length was already declared in
            // sendResponseHeaders.
            exchange.close();
        });
        server.start();
        try {
            PageRequest request = new PageRequest();
            request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/orders");
            // The parameter map must arrive as the query string, as page=2 for this single entry.
            request.setParamMap(Map.of("page", "2"));
            request.setUserAgent("dcs-test");
            request.setTimeoutMillis(5000);
            Document document = new JsoupPageLoader().load(request);
            assertEquals("orders", document.title());
            assertEquals("page=2", document.getElementById("q").text());
            assertEquals("dcs-test", document.getElementById("ua").text());
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void proxiesArePickedAtRandomAndInTurn() {
        List<Proxy> proxies = new ArrayList<>();
        for (int port = 3001; port <= 3003; port++) {
            // Unresolved addresses avoid a name lookup when the proxies are built.
            proxies.add(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port)));
        }
        assertNull(new RoundProxyMaker().make());
        assertNull(new RandomProxyMaker().make());

        RoundProxyMaker round = new RoundProxyMaker();
        round.addProxyList(proxies);
        // With three proxies the turn order runs 1, 2, 0, 1: the first call already moves past
        // index 0, and the fourth wraps around.
        assertEquals(List.of(proxies.get(1), proxies.get(2), proxies.get(0), proxies.get(1)),
                List.of(round.make(), round.make(), round.make(), round.make()));

        RandomProxyMaker random = new RandomProxyMaker();
        random.addProxyList(proxies);
        Set<Proxy> picked = new HashSet<>();
        // With 200 picks from three proxies, missing one is vanishingly unlikely, so the set
        // should hold all three.
        for (int i = 0; i < 200; i++) {
            picked.add(random.make());
        }
        assertEquals(new HashSet<>(proxies), picked);
    }
}
