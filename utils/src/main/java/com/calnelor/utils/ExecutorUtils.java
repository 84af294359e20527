/*
 * Helpers for thread pools: a factory of named daemon threads, and a shutdown that waits a bounded
 * time before forcing the pool to stop.
 */
package com.calnelor.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具
 */
public class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * 线程名为 name-N 的守护线程工厂
     */
    public static ThreadFactory buildNameThreadFactory(String name) {
        // Each factory has its own counter, so its threads are named name-1, name-2, and so on.
        AtomicInteger index = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + index.incrementAndGet());
            // Daemon threads do not keep the JVM alive after the other threads end.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * 关闭线程池并等待任务结束，超时则中断
     */
    public static void shutdownAndAwaitTermination(ExecutorService executor) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            // Waits up to 30 seconds for running tasks, then interrupts them with shutdownNow.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            executor.shutdownNow();
            // Restores the interrupt flag after the forced stop, so the caller can see it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
