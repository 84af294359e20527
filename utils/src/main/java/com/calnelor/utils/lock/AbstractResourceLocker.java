/*
 * Builds resource locking on a single attempt that subclasses supply. doLocks tries every key once
 * and marks the ones it won in a StateKeys. This class turns that attempt into blocking, timed and
 * one-shot locking, and unlocks the won keys when only some succeed, unless the subclass already
 * did. Single-key methods route through the multi-key ones. Every call acts as a holder named
 * after this instance and the calling thread.
 */
package com.calnelor.utils.lock;

import com.calnelor.utils.lock.utils.Locker;
import com.calnelor.utils.lock.utils.StateKeys;

import java.util.UUID;

/**
 * 资源锁的公共流程：一次尝试由子类完成，重试、超时与部分成功的回退在这里。
 */
public abstract class AbstractResourceLocker implements ResourceLocker {

    /**
     * 实例标识，与线程号一起组成持有者名字，跨进程唯一
     */
    private final String instanceId = UUID.randomUUID().toString();
    /**
     * Pause in milliseconds between attempts.
     */
    private long retryDelay = 100L;

    /**
     * 尝试加锁，成功的 key 在 stateKeys 中标记为完成
     */
    protected abstract void doLocks(Locker locker, StateKeys stateKeys);

    /**
     * 解锁，释放的 key 在 stateKeys 中标记为完成
     */
    protected abstract void doUnLocks(Locker locker, StateKeys stateKeys);

    protected abstract boolean doIsLocking(String key);

    /**
     * 部分成功时子类是否已自行回退
     */
    protected abstract boolean autoUnlocks();

    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    @Override
    public void locks(String... keys) throws InterruptedException {
        // Retries with no limit until every key is held at once.
        while (!tryLocks(keys)) {
            Thread.sleep(retryDelay);
        }
    }

    @Override
    public boolean tryLocks(String... keys) {
        Locker locker = currentLocker();
        StateKeys stateKeys = new StateKeys(keys);
        doLocks(locker, stateKeys);
        if (stateKeys.isCompleteness()) {
            return true;
        }
        String[] got = stateKeys.getCompleteKeys();
        // Rolls back a partial win. For keys a, b, c with a and b won, only a and b are unlocked,
        // so no key stays held after a false return.
        if (!autoUnlocks() && got.length > 0) {
            doUnLocks(locker, new StateKeys(got));
        }
        return false;
    }

    @Override
    public boolean tryLocks(long timeout, String... keys) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        // With timeout 250 and delay 100, it sleeps 100, 100, then 50, and one more attempt is
        // made after the deadline.
        while (!tryLocks(keys)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            Thread.sleep(Math.min(retryDelay, left));
        }
        return true;
    }

    @Override
    public String[] unlocks(String... keys) {
        StateKeys stateKeys = new StateKeys(keys);
        doUnLocks(currentLocker(), stateKeys);
        return stateKeys.getCompleteKeys();
    }

    @Override
    public boolean isLocking(String key) {
        return doIsLocking(key);
    }

    @Override
    public void lock(String key) throws InterruptedException {
        locks(key);
    }

    @Override
    public boolean tryLock(String key) {
        return tryLocks(key);
    }

    @Override
    public boolean tryLock(long timeout, String key) throws InterruptedException {
        return tryLocks(timeout, key);
    }

    @Override
    public boolean unlock(String key) {
        // True only when the single key was reported released.
        return unlocks(key).length == 1;
    }

    private Locker currentLocker() {
        // A new Locker on each call, but its name is the same for the same thread, so a lock and
        // its unlock from one thread present the same holder.
        return new Locker(instanceId + "-" + Thread.currentThread().getId());
    }
}
