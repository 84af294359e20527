/*
 * Holds only the holder name. It has no equals or hashCode of its own, so two Lockers with the
 * same name are still different objects.
 */
package com.calnelor.utils.lock.utils;

/**
 * 锁持有者：同一个锁实例内每个线程一个名字，跨进程唯一。
 */
public class Locker {

    private final String name;

    public Locker(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
