/*
 * Exercises LoginFileCache against real Redis, using PortalLoginSys as the login. The first test
 * checks that a Redis marker with a TTL appears for only one of two PortalLoginSys settings, and
 * how get, put and delLoginCache change what get returns. The second test runs two logins for one
 * account at once and expects a single real login.
 */
package com.calnelor.account.cache;

import com.calnelor.RedisTestBase;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.service.PortalLoginSys;
import com.gargoylesoftware.htmlunit.WebClient;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Logins through the per-account lock of account.cache.LoginFileCache.
 */
class LoginFileCacheTest extends RedisTestBase {

    private LoginFileCache cache;

    private static AccountTemplateDO account(String name) {
        AccountTemplateDO account = new AccountTemplateDO();
        account.setMarketAccountId("market-" + name);
        account.setProjectKey("demo");
        account.setRetailKey("portal");
        account.setAccountName(name);
        account.setAccountPassword("secret");
        // An expire time of 10 matches the TTL check below, which expects the marker to last more
        // than 9 and at most 10 minutes.
        account.setWebClientExpireTime(10);
        return account;
    }

    @BeforeEach
    void clean() {
        cache = LoginFileCache.getInstance();
        // Removes markers and locks that earlier tests or runs left in the shared Redis: any key
        // under the dcs prefix that contains "login".
        redissonLock.getRedissonManager().getRedisson().getKeys().deleteByPattern("dcs:*login*");
    }

    @Test
    void theMarkerIsSetOnlyWhenTheLoginLeftItsToken() throws Exception {
        AccountTemplateDO noToken = account("no-token");
        assertNotNull(cache.login(new PortalLoginSys(0, false), noToken, new HashMap<>()));
        assertNull(redissonLock.getRedissonManager().getRedisson().getBucket(cache.getCacheKey(noToken)).get());

        AccountTemplateDO withToken = account("with-token");
        PortalLoginSys loginSys = new PortalLoginSys(0, true);
        WebClient webClient = cache.login(loginSys, withToken, new HashMap<>());
        long ttl = redissonLock.getRedissonManager().getRedisson().getBucket(cache.getCacheKey(withToken)).remainTimeToLive();
        assertTrue(ttl > TimeUnit.MINUTES.toMillis(9) && ttl <= TimeUnit.MINUTES.toMillis(10), "ttl " + ttl);
        // The marker alone is not enough: get stays null until put stores the client, and returns
        // null again after delLoginCache.
        assertNull(cache.get(withToken), "marker without a file");
        cache.put(webClient, withToken);
        assertNotNull(cache.get(withToken));
        cache.delLoginCache(withToken);
        assertNull(cache.get(withToken));
        // login must have released its lock by the time it returns.
        assertEquals(false, redissonLock.isLock(cache.getLockKey(withToken)));
    }

    @Test
    void aSecondCallerWaitsForTheLockThenReadsTheFile() throws Exception {
        AccountTemplateDO account = account("shared");
        PortalLoginSys loginSys = new PortalLoginSys(3_000, true);
        CompletableFuture<WebClient> first = CompletableFuture.supplyAsync(() -> {
            try {
                WebClient webClient = cache.login(loginSys, account, new HashMap<>());
                cache.put(webClient, account);
                return webClient;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Polling every 20 ms until the first call holds the lock makes the second call start
        // while the lock is taken.
        while (!redissonLock.isLock(cache.getLockKey(account))) {
            Thread.sleep(20);
        }

        WebClient second = cache.login(loginSys, account, new HashMap<>());
        assertNotNull(first.get());
        assertNotNull(second, "read from the file the first login left");
        // A count of 1 shows the second call did not log in itself.
        assertEquals(1, loginSys.logins.get());
    }
}
