package com.calnelor.utils.timerwheel;

/**
 * 超时通知
 */
@FunctionalInterface
public interface TimeoutNotification<T> {

    /**
     * @return 距下次通知的毫秒数，0 或更小则不再通知
     */
    long notice(T t);
}
