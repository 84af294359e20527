package com.calnelor.utils.lock;

/**
 * #ResourceLocker
 * @描述:资源锁
 */
public interface ResourceLocker {

    //多锁 :key为资源标识
    //默认永久等待
    void locks(String... keys) throws InterruptedException;

    /**
     * Returns at once without waiting; all keys or none are meant to be held on success.
     */
    boolean tryLocks(String... keys);

    //带有超时
    boolean tryLocks(long timeout,String... keys) throws InterruptedException;

    /**
     * Returns the keys that were released, which may be fewer than requested.
     */
    String[] unlocks(String... keys);


    /**
     * 判断当前资源是否锁
     * @param key
     * @return
     */
    boolean isLocking(String key);

    //单锁

    /**
     * if not gets lock ,then waites indefinitely
     * @param key lock key
     * @throws InterruptedException
     */
    void lock(String key) throws InterruptedException;

    boolean tryLock(String key);
    boolean tryLock(long timeout,String key) throws InterruptedException;

    /**
     * Returns false when the key was not released by this call.
     */
    boolean unlock(String key);


}
