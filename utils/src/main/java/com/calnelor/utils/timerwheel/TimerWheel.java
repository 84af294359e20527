package com.calnelor.utils.timerwheel;

import com.calnelor.utils.ExecutorUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时轮：每个元素的延时到期时调用通知，按通知返回的延时继续，直到返回 0 或被移除。
 */
public class TimerWheel<T> implements ITimerWheel<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimerWheel.class);

    private final TimeoutNotification<T> notification;
    private final Map<T, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(ExecutorUtils.buildNameThreadFactory("timer-wheel"));

    public TimerWheel(TimeoutNotification<T> notification) {
        this.notification = notification;
    }

    @Override
    public void add(T t, long delayMs) {
        // compute holds the key's lock, so the old future is cancelled and the new one stored in a
        // single step.
        tasks.compute(t, (k, old) -> {
            if (old != null) {
                old.cancel(false);
            }
            return schedule(k, delayMs);
        });
    }

    @Override
    public void remove(T t) {
        ScheduledFuture<?> future = tasks.remove(t);
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public void close() {
        // Pending futures are cancelled before the worker stops; a fire still running then finds
        // its element gone, or its reschedule is rejected.
        tasks.values().forEach(future -> future.cancel(false));
        tasks.clear();
        ExecutorUtils.shutdownAndAwaitTermination(worker);
    }

    private ScheduledFuture<?> schedule(T t, long delayMs) {
        return worker.schedule(() -> fire(t), delayMs, TimeUnit.MILLISECONDS);
    }

    private void fire(T t) {
        // cancel(false) does not stop a task that has already started, so an element removed in
        // the meantime is skipped here.
        if (!tasks.containsKey(t)) {
            return;
        }
        long next;
        try {
            next = notification.notice(t);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            // A throwing notification ends this element's schedule instead of retrying it.
            next = 0;
        }
        long delay = next;
        try {
            // Reschedules only if the element is still present; returning null drops the entry
            // when next is 0 or less.
            tasks.computeIfPresent(t, (k, f) -> delay > 0 ? schedule(k, delay) : null);
        } catch (RejectedExecutionException ex) {
            // 已关闭
            tasks.remove(t);
        }
    }
}
