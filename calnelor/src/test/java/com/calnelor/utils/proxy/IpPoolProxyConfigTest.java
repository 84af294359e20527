/*
 * Checks how IpPoolProxyConfigHandler's Redis-backed pool is recycled. Entries carry a creation
 * time and an expiry of 150. Adding a fifth entry starts a background recycle that removes entries
 * older than 150 minutes, keeps the rest in the pool and puts the one that answers through a proxy
 * into proxyIpSuccessList; getProxy then returns that entry. The test waits for the line that the
 * recycle writes to the day's ippoolproxy log.
 */
package com.calnelor.utils.proxy;

import com.calnelor.ProxyDoubles;
import com.calnelor.RedisTestBase;
import com.calnelor.utils.DateUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pool recycled by IpPoolProxyConfigService when it holds five or more entries.
 */
class IpPoolProxyConfigTest extends RedisTestBase {

    @BeforeEach
    void clean() {
        // The pool keys and the success list are shared across tests, so both start empty.
        redissonLock.getRedissonManager().getRedisson().getKeys().deleteByPattern("job:ipproxy:*");
        IpPoolProxyConfigHandler.proxyIpSuccessList.clear();
    }

    /**
     * Builds a pool entry created ageMinutes ago, formatted with DateUtils' time pattern, with an
     * expiry of 150.
     */
    private static Map<String, String> entry(int port, long ageMinutes) {
        Map<String, String> proxy = new HashMap<>();
        proxy.put("proxyIp", "127.0.0.1");
        proxy.put("proxyPort", String.valueOf(port));
        proxy.put("createTime", new SimpleDateFormat(DateUtils.NOW_TIME_PATTERN)
                .format(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(ageMinutes))));
        proxy.put("expire", "150");
        return proxy;
    }

    /**
     * Pool keys take the form "ip,port".
     */
    private Set<String> pool() {
        return redissonLock.getRedissonManager().getRedisson()
                .<Map<String, Map<String, String>>>getBucket(IpPoolProxyConfigHandler.PROXY_IP_POOL_ALL_KEY).get().keySet();
    }

    @Test
    void expiredEntriesAreRemovedAndLiveValidOnesReachTheSuccessList() throws Exception {
        int live = ProxyDoubles.proxyPort();
        int dead = ProxyDoubles.DEAD_PORT;
        IpPoolProxyConfigHandler.addIpPoolProxy(entry(live, 1));
        IpPoolProxyConfigHandler.addIpPoolProxy(entry(dead, 149));
        // Ports 1 and 2 are past the 150 expiry, while the dead port, at 149, is just inside it.
        IpPoolProxyConfigHandler.addIpPoolProxy(entry(1, 151));
        IpPoolProxyConfigHandler.addIpPoolProxy(entry(2, 300));
        // four entries: no recycling
        assertNull(IpPoolProxyConfigHandler.getProxy());
        // The pause gives any background recycle time to run, so an unchanged size of four shows
        // that none started.
        Thread.sleep(1_000);
        assertEquals(4, pool().size());

        // The fifth entry reaches the threshold, and at 1000 minutes it is expired as well.
        IpPoolProxyConfigHandler.addIpPoolProxy(entry(3, 1_000));
        assertNull(IpPoolProxyConfigHandler.getProxy(), "the recycling runs in the background");
        Path log = ROOT.resolve("ippoolproxy/" + LocalDate.now() + ".log");
        // Polls up to 200 times at 100 ms, about twenty seconds, for the recycle's summary line.
        for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains("回收可用代理ip数量")); i++) {
            Thread.sleep(100);
        }
        // The dead entry stays in the pool because it has not expired, but only the live one
        // passes the check into the success list.
        assertEquals(Set.of("127.0.0.1," + live, "127.0.0.1," + dead), pool());
        assertEquals(Set.of("127.0.0.1," + live), IpPoolProxyConfigHandler.proxyIpSuccessList.keySet());
        // Splitting on the removal message gives one more piece than there are matches, so four
        // pieces mean three removals, one per expired entry.
        assertEquals(3, Files.readString(log).split("删除可用时间已过期的ip").length - 1);

        Map<String, String> proxy = IpPoolProxyConfigHandler.getProxy();
        assertEquals(String.valueOf(live), proxy.get("proxyPort"));
    }
}
