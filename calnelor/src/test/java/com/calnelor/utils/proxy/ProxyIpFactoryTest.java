/*
 * Tests how ProxyIpFactory picks a proxy, using Redis from RedisTestBase and the ProxyDoubles
 * provider doubles. It covers three paths: a proxy already cached in Redis, the provider chain
 * (kuai, then jg) when nothing usable is cached, and the error when every provider fails. The
 * doubles record each provider path they serve in API_HITS. Each test starts from an empty state,
 * because clean wipes the Redis keys, the static success list and the recorded hits.
 */
package com.calnelor.utils.proxy;

import com.calnelor.ProxyDoubles;
import com.calnelor.RedisTestBase;
import com.calnelor.utils.WebClientUtil;
import com.gargoylesoftware.htmlunit.WebClient;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A proxy from the cache, the pool, or the locked chain of provider handlers.
 */
class ProxyIpFactoryTest extends RedisTestBase {

    private final WebClient webClient = WebClientUtil.getWebClient("");

    @BeforeEach
    void clean() {
        // Removes every key matching job:ipproxy:*, so a cache, pool or lock left by an earlier
        // test cannot answer for this one.
        redissonLock.getRedissonManager().getRedisson().getKeys().deleteByPattern("job:ipproxy:*");
        // This list is static and would otherwise carry successes from one test into the next.
        IpPoolProxyConfigHandler.proxyIpSuccessList.clear();
        ProxyDoubles.API_HITS.clear();
    }

    private void cache(int port) {
        Map<String, String> proxy = new HashMap<>();
        proxy.put("proxyIp", "127.0.0.1");
        proxy.put("proxyPort", String.valueOf(port));
        redissonLock.getRedissonManager().getRedisson().getBucket(ProxyIpFactory.PROXYCONFIGMAP_KEY).set(Map.of("proxyConfig", proxy));
    }

    @Test
    void aValidCachedProxyIsReturnedAndTheUncheckedReadGivesTheCache() {
        cache(ProxyDoubles.proxyPort());
        // With a live port cached, the client-checked read returns it and asks no provider.
        assertEquals(String.valueOf(ProxyDoubles.proxyPort()), ProxyIpFactory.getIpProxy(webClient).get("proxyPort"));
        assertEquals(List.of(), ProxyDoubles.API_HITS, "no provider asked");

        cache(ProxyDoubles.DEAD_PORT);
        // With a dead port cached, the checked getProxy() rejects it, while the unchecked
        // getIpProxy() still returns the cached map.
        assertNull(ProxyIpFactory.getProxy());
        assertEquals(String.valueOf(ProxyDoubles.DEAD_PORT), ProxyIpFactory.getIpProxy().get("proxyPort"));
    }

    @Test
    void theChainRunsInOrderAndTheFirstValidatedProxyWinsIsCachedAndPooled() throws Exception {
        // kuai offers a dead port and jg a live one. Both are asked in that order, and jg's proxy
        // is returned, cached, pooled under "ip,port" and logged.
        ProxyDoubles.kuaiAnswer = ProxyDoubles.kuai(ProxyDoubles.DEAD_PORT);
        ProxyDoubles.jgAnswer = ProxyDoubles.jg(ProxyDoubles.proxyPort());
        Map<String, String> proxy = ProxyIpFactory.getIpProxy(webClient);

        String port = String.valueOf(ProxyDoubles.proxyPort());
        assertEquals(port, proxy.get("proxyPort"));
        assertEquals(List.of("/kuai", "/jg"), ProxyDoubles.API_HITS);
        assertEquals(proxy, ProxyIpFactory.getIpProxy());
        Map<String, Map<String, String>> pool = redissonLock.getRedissonManager().getRedisson()
                .<Map<String, Map<String, String>>>getBucket(IpPoolProxyConfigHandler.PROXY_IP_POOL_ALL_KEY).get();
        assertEquals(proxy, pool.get("127.0.0.1," + port));
        assertFalse(redissonLock.isLock(ProxyIpFactory.PROXY_IP_LOCK_KEY));
        // The factory appends to one log file per day, ROOT/ipproxy/<today>.log.
        String log = Files.readString(ROOT.resolve("ipproxy/" + LocalDate.now() + ".log"));
        assertTrue(log.contains("快代理    127.0.0.1:" + ProxyDoubles.DEAD_PORT + "   无效"), log);
        assertTrue(log.contains("极光代理    127.0.0.1:" + port + "   成功"), log);
    }

    @Test
    void allHandlersFailingEndsInAnError() {
        // kuai answers without a proxy and jg offers a dead one. After both fail, nothing is
        // cached and the lock is still released.
        ProxyDoubles.kuaiAnswer = "{\"code\":1}";
        ProxyDoubles.jgAnswer = ProxyDoubles.jg(ProxyDoubles.DEAD_PORT);
        RuntimeException error = assertThrows(RuntimeException.class, () -> ProxyIpFactory.getIpProxy(webClient));
        assertTrue(error.getMessage().contains("获取代理失败"), error.getMessage());
        assertEquals(List.of("/kuai", "/jg"), ProxyDoubles.API_HITS);
        assertNull(ProxyIpFactory.getIpProxy());
        assertFalse(redissonLock.isLock(ProxyIpFactory.PROXY_IP_LOCK_KEY));
    }
}
