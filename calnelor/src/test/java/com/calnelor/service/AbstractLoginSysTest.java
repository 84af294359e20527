/*
 * Drives AbstractLoginSys.doLogin through PortalLoginSys against its loopback portal, with Redis
 * from RedisTestBase and the login file cache. With the cache flag set, a login is written to a
 * file under ROOT and gets a Redis marker whose time to live follows webClientExpireTime. A later
 * call then reads the client back instead of logging in, and a client that fails verification is
 * dropped and login runs again. Without the flag every call logs in, an account that the check
 * refuses yields null with no login, and a cached proxy is applied only when ipProxy is 1.
 */
package com.calnelor.service;

import com.calnelor.ProxyDoubles;
import com.calnelor.RedisTestBase;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.utils.cache.LoginFileCache;
import com.gargoylesoftware.htmlunit.WebClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * doLogin with the HtmlUnit login cache of utils.cache.LoginFileCache.
 */
class AbstractLoginSysTest extends RedisTestBase {

    /**
     * JUnit's default per-method test instance gives each test a fresh PortalLoginSys, so the
     * logins counter starts at zero each time; it uses no delay and leaves no token.
     */
    private final PortalLoginSys loginSys = new PortalLoginSys(0, false);

    /**
     * The validity window spans from a day before now to a day after, so the check accepts the
     * account as long as its project key is known.
     */
    static AccountTemplateDO account(String name) {
        AccountTemplateDO account = new AccountTemplateDO();
        account.setProjectKey("demo");
        account.setRetailKey("portal");
        account.setAccountName(name);
        account.setAccountPassword("secret");
        account.setSiteUrl(PortalLoginSys.siteUrl());
        account.setDragValidityDateStart(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        account.setDragValidityDateEnd(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
        return account;
    }

    private WebClient doLogin(AccountTemplateDO account) throws Exception {
        // verifyWebClient reads the user from this map to request the home page, so the map must
        // be filled before doLogin.
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("user", account.getAccountName());
        return loginSys.doLogin(account, contextMap);
    }

    @BeforeEach
    void clean() {
        // Login markers, the cached proxy map and the portal sessions are shared across tests, so
        // each is cleared to keep the tests independent.
        redissonLock.getRedissonManager().getRedisson().getKeys().deleteByPattern("dcs:login:*");
        redissonLock.getRedissonManager().getRedisson().getBucket("job:ipproxy:map_cache").delete();
        PortalLoginSys.SESSIONS.clear();
    }

    @Test
    void theCacheStoresReusesAndDropsAStaleClient() throws Exception {
        AccountTemplateDO account = account("cached");
        account.setIsNeedLoginCache(1);
        account.setWebClientExpireTime(30);

        WebClient first = doLogin(account);
        assertNotNull(first);
        assertEquals(1, loginSys.logins.get());
        assertTrue(Files.exists(ROOT.resolve("loginCache/demo/portal/cached/webClient.dat")));
        String marker = LoginFileCache.getInstance().getCacheKey(account);
        long ttl = redissonLock.getRedissonManager().getRedisson().getBucket(marker).remainTimeToLive();
        // With an expiry of 30, the marker's remaining time must lie between 29 and 30 minutes,
        // which shows the value is taken as minutes.
        assertTrue(ttl > TimeUnit.MINUTES.toMillis(29) && ttl <= TimeUnit.MINUTES.toMillis(30), "ttl " + ttl);

        WebClient second = doLogin(account);
        // A different instance with no extra login shows that the client came from the file rather
        // than from memory.
        assertNotSame(first, second, "read back from the file");
        assertEquals(1, loginSys.logins.get());

        // Clearing the portal sessions makes the cached client's home request answer "please
        // login", so verification fails.
        PortalLoginSys.SESSIONS.clear();
        assertNotNull(doLogin(account));
        assertEquals(2, loginSys.logins.get(), "a client failing verification is dropped and login runs again");
    }

    @Test
    void withoutTheCacheFlagEachCallLogsIn() throws Exception {
        AccountTemplateDO account = account("plain");
        doLogin(account);
        doLogin(account);
        assertEquals(2, loginSys.logins.get());
        assertTrue(Files.notExists(ROOT.resolve("loginCache/demo/portal/plain")));
    }

    @Test
    void anAccountTheCheckRefusesGivesNull() throws Exception {
        AccountTemplateDO account = account("refused");
        // A project key unknown to the check makes doLogin return null before login is ever
        // called.
        account.setProjectKey("unknown-project");
        assertNull(doLogin(account));
        assertEquals(0, loginSys.logins.get());
    }

    @Test
    void theCachedProxyIsPushedAndUsedWhenIpProxyIsOne() throws Exception {
        Map<String, String> proxy = new HashMap<>();
        proxy.put("proxyIp", "127.0.0.1");
        proxy.put("proxyPort", String.valueOf(ProxyDoubles.proxyPort()));
        // The proxy is stored in Redis as proxyIp and proxyPort inside a proxyConfig map.
        redissonLock.getRedissonManager().getRedisson().getBucket("job:ipproxy:map_cache").set(Map.of("proxyConfig", proxy));

        AccountTemplateDO account = account("proxied");
        account.setIsNeedLoginCache(1);
        // The first call logs in and caches without a proxy; ipProxy is set only afterwards, which
        // shows the proxy is pushed onto a client read from the cache.
        doLogin(account);
        account.setIpProxy(1);
        ProxyDoubles.PROXY_HITS.clear();
        WebClient cached = doLogin(account);
        assertEquals(1, loginSys.logins.get());
        assertEquals("127.0.0.1", cached.getOptions().getProxyConfig().getProxyHost());
        assertEquals(ProxyDoubles.proxyPort(), cached.getOptions().getProxyConfig().getProxyPort());
        // The proxy double records the URIs it relays, so a home request among them shows that
        // verification went through the proxy.
        assertTrue(ProxyDoubles.PROXY_HITS.stream().anyMatch(uri -> uri.contains("/home?user=proxied")), "verified through the proxy");

        account.setIpProxy(0);
        // With ipProxy back at 0, pushProxy leaves the client with no proxy host.
        assertNull(loginSys.pushProxy(doLogin(account), account).getOptions().getProxyConfig().getProxyHost());
    }
}
