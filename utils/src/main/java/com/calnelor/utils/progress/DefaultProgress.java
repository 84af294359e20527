/*
 * Tracks a count against a total and exposes it as a fraction from 0 to 1, truncated to two
 * decimals. incr, complete, completeError and reset all end in reCalculation, which clamps the
 * count and recomputes the fraction under one lock. A single registered consumer receives change,
 * finished or error notifications.
 */
package com.calnelor.utils.progress;

import java.util.function.Consumer;

public class DefaultProgress<T> implements Progress<T> {

    /**
     * Guards the counters and progress; Java monitors are reentrant, so incr can hold it while
     * reCalculation takes it again.
     */
    private final Object lock = new Object();
    private float progress;
    private long totalNumber;
    private long currentNumber;
    private T value;
    private Throwable error;

    private Consumer<ProgressNotification> notificationConsumer ;

    //不计算
    public static <T> DefaultProgress<T> buildNoTotal(Consumer<ProgressNotification> notification){
        final DefaultProgress<T> progress = new DefaultProgress<>();
        if(notification != null){
            progress.registerAnnunciator(notification);
        }
        return progress;
    }

    public static <T> DefaultProgress<T> build(long total){
        return build(total,null);
    }

    public static <T> DefaultProgress<T> build(long total, Consumer<ProgressNotification> notification){
        final DefaultProgress<T> progress = new DefaultProgress<>();
        progress.reset(total);
        if(notification != null){
            progress.registerAnnunciator(notification);
        }
        return progress;
    }

    @Override
    public float incr(long incr) {
        checkComplete();
        // Before and after are read under the lock, so concurrent calls each notice their own step.
        synchronized (lock){
            final float old = progress;
            reCalculation(incr);
            // The listener runs while the lock is still held.
            noticeChange(old,progress);
            return progress;
        }
    }

    @Override
    public float currentProgress() {
        return this.progress;
    }

    @Override
    public void registerAnnunciator(Consumer<ProgressNotification> notice) {
        // Replaces any earlier consumer; only one is kept.
        this.notificationConsumer = notice;
    }

    @Override
    public void complete(T value) {
        this.value = value;
        // Setting the count to the total makes reCalculation give MAX_PROGRESS before the finished
        // notice.
        currentNumber = totalNumber;
        reCalculation(0);
        noticeFinished();
    }

    @Override
    public void completeError(Throwable ex){
        this.error = ex;
        currentNumber = totalNumber;
        reCalculation(0);
        noticeErrorFinished();
    }

    @Override
    public void reset(long total) {
        currentNumber = 0;
        // A negative total is treated as 0.
        totalNumber = total < 0? 0 : total;
        progress = MIN_PROGRESS;
        value = null;
        reCalculation(0);
    }

    private void noticeChange(float before,float after){
        if(before == after){
            return;
        }
        notice(new ProgressChange(before,after));
    }

    private void noticeFinished(){
        notice(new ProgressFinished<>(value));
    }

    private void noticeErrorFinished(){
        notice(new ProgressWrong(error));
    }

    private void notice(ProgressNotification notification){
        if(notificationConsumer != null){
            notificationConsumer.accept(notification);
        }
    }

    //truncate two decimal places
    private float truncateToTwoDecimalPlaces(float source){
        // Example: 1 of 3 gives 0.3333, times 100 is 33.33, cast to 33, result 0.33.
        return (int)(source * 100) / 100.0f;
    }

    //re-calculation
    private void reCalculation(long incr){
        synchronized (lock){
            currentNumber += incr;
            //incr < 0
            if(currentNumber < 0){
                currentNumber = 0;
            }
            if(currentNumber > totalNumber){
                currentNumber = totalNumber;
            }
            if(currentNumber == totalNumber){
                progress = MAX_PROGRESS;
            }else {
                // Fractions below 0.01 truncate to 0, e.g. 1 of 1000, so noticeChange sees no
                // change and sends nothing.
                progress = truncateToTwoDecimalPlaces((float)currentNumber / totalNumber);
            }
        }
    }

    private void checkComplete(){
        // Only a non-null completion value blocks increments; reset clears it.
        if(this.value != null){
            throw new IllegalStateException("The progress has already been completed.");
        }
    }
}
