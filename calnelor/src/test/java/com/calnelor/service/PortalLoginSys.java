/*
 * A login system against a loopback portal that a static block starts once and every instance
 * shares. /login with pass "secret" adds the user to SESSIONS, and any path answers "welcome
 * <user>" for a user in SESSIONS and "please login" otherwise. login requests /login, counts each
 * call, can wait and leave a token in the context map, and returns the client only when the portal
 * welcomed it. verifyWebClient asks /home for the user stored in the context map under "user".
 */
package com.calnelor.service;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.utils.WebClientUtil;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A login system as a handler writer makes one, against a loopback portal: /login?user=&pass= opens a session,
 * /home?user= greets a user whose session is open.
 */
public class PortalLoginSys extends AbstractLoginSys {

    /**
     * A concurrent set, because the portal's handler and the test threads both touch it.
     */
    public static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    public static final HttpServer PORTAL;

    static {
        try {
            PORTAL = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PORTAL.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            // String.valueOf turns a missing query into "null", so a bare path still parses: it
            // becomes a single key with an empty value, and user stays empty.
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                // The limit of 2 keeps any further = signs inside the value.
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String user = query.getOrDefault("user", "");
            // A session opens only on /login with the right password; every other path only reads
            // it.
            if (exchange.getRequestURI().getPath().equals("/login") && "secret".equals(query.get("pass"))) {
                SESSIONS.add(user);
            }
            // A user missing from the query is the empty string, which is welcomed only if an
            // empty user once logged in.
            String body = SESSIONS.contains(user) ? "welcome " + user : "please login";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        PORTAL.start();
    }

    /**
     * Counts every call to login, whether or not the portal accepted it, so tests can tell cached
     * clients from fresh logins.
     */
    public final AtomicInteger logins = new AtomicInteger();
    /**
     * How long login sleeps after the login request, stretching the time that a login takes.
     */
    private final long loginMillis;
    /**
     * When true, a successful login puts a per-account token into the context map under
     * DCS_TOKEN_MAP_KEY_.
     */
    private final boolean leaveToken;

    public PortalLoginSys(long loginMillis, boolean leaveToken) {
        this.loginMillis = loginMillis;
        this.leaveToken = leaveToken;
    }

    public static String siteUrl() {
        return "http://127.0.0.1:" + PORTAL.getAddress().getPort();
    }

    @Override
    public WebClient login(AccountTemplateDO account, Map<String, String> contextMap) throws IOException {
        logins.incrementAndGet();
        WebClient webClient = WebClientUtil.getWebClient("", false);
        Page page = webClient.getPage(siteUrl() + "/login?user=" + account.getAccountName() + "&pass=" + account.getAccountPassword());
        try {
            // An interrupt ends the sleep early and is flagged again on the thread, so callers can
            // still see it.
            Thread.sleep(loginMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Any answer but a welcome, such as the one for a wrong password, makes login return null.
        if (!page.getWebResponse().getContentAsString().startsWith("welcome")) {
            return null;
        }
        if (leaveToken) {
            contextMap.put("DCS_TOKEN_MAP_KEY_", "token-" + account.getAccountName());
        }
        return webClient;
    }

    @Override
    protected boolean verifyWebClient(WebClient webClient, Map<String, String> contextMap) {
        try {
            Page page = webClient.getPage(siteUrl() + "/home?user=" + contextMap.get("user"));
            return page.getWebResponse().getContentAsString().startsWith("welcome");
        } catch (IOException e) {
            return false;
        }
    }
}
