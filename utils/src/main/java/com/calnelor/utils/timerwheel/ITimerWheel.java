package com.calnelor.utils.timerwheel;

/**
 * 定时轮
 */
public interface ITimerWheel<T> {

    /**
     * In TimerWheel, adding an equal element again replaces its pending schedule.
     */
    void add(T t, long delayMs);

    /**
     * 按 equals 移除
     */
    void remove(T t);

    void close();
}
