/*
 * Thin layer over the shared Redisson client: lock attempts that do not wait and carry a lease, a
 * release that only the holder can perform, a lock-state check and an atomic counter, each keyed
 * by a plain string.
 */
package com.calnelor.lock.redisson;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.springframework.stereotype.Component;

/**
 * Redis locks and counters through Redisson.
 */
@Component
public class RedissonLock {

    private final RedissonManager redissonManager;

    public RedissonLock(RedissonManager redissonManager) {
        this.redissonManager = redissonManager;
    }

    public RedissonManager getRedissonManager() {
        return redissonManager;
    }

    /**
     * 尝试一次加锁，锁在 leaseSeconds 秒后自动释放
     */
    public boolean lock(String key, long leaseSeconds) {
        try {
            // False means another owner holds the key. The lease frees the lock even if release is
            // never called.
            return getLock(key).tryLock(0, leaseSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * 只释放当前线程持有的锁
     */
    public void release(String key) {
        RLock lock = getLock(key);
        // Redisson's unlock throws when the calling thread is not the owner, so this check makes a
        // release after the lease has expired do nothing.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public boolean isLock(String key) {
        return getLock(key).isLocked();
    }

    public long incr(String key) {
        return redissonManager.getRedisson().getAtomicLong(key).incrementAndGet();
    }

    private RLock getLock(String key) {
        return redissonManager.getRedisson().getLock(key);
    }
}
