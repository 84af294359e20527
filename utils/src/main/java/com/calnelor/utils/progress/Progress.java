/*
 * Declares a progress tracker whose value runs from MIN_PROGRESS to MAX_PROGRESS, with increments,
 * completion, reset and a notification hook; defaults route the no-argument and decrement forms
 * into incr(long).
 */
package com.calnelor.utils.progress;

import java.util.function.Consumer;

/**
 * #Progress
 * @描述:进度（整体声明）
 */
public interface Progress<T> {

    //零点
    float MIN_PROGRESS = 0.0f;
    //满点
    float MAX_PROGRESS = 1.0f;

    //预制100
    int PREFABRICATED_COUNT_ONE_HUNDRED = 100;

    int PREFABRICATED_COUNT_FIFTY = 50;

    int PREFABRICATED_COUNT_TWENTY = 20;

    int PREFABRICATED_COUNT_TEN = 10;

    int PREFABRICATED_COUNT_FIVE = 5;

    //增幅
    float incr(long incr);

    default float incr(){
        return incr(1L);
    }

    //减幅
    default float decr(long decr){
        // Either sign lowers progress by the magnitude: decr(3) and decr(-3) both call incr(-3).
        if(decr < 0){
            return incr(decr);
        }
        return incr(decr * -1);
    }

    default float decr(){
        return decr(1L);
    }

    //当前进度
    float currentProgress();

    //公告
    void registerAnnunciator(Consumer<ProgressNotification> notice);

    //封装完成
    void complete(T value);
    default void complete(){
        complete(null);
    }

    /**
     * complete error.
     * @param ex
     */
    void completeError(Throwable ex);

    void reset(long total);

    /**
     * True once progress reaches MAX_PROGRESS, whether by counting or by completion.
     */
    default boolean isDone(){
        return currentProgress() >= MAX_PROGRESS;
    }

}
