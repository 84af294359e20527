/*
 * Immutable notification carrying the fraction before and after one progress step, compared by
 * value.
 */
package com.calnelor.utils.progress;

import java.util.Objects;

public class ProgressChange implements ProgressNotification {

    private final float beforeProgress;
    private final float afterProgress;

    public ProgressChange(float beforeProgress, float afterProgress) {
        this.beforeProgress = beforeProgress;
        this.afterProgress = afterProgress;
    }

    public float getBeforeProgress() {
        return beforeProgress;
    }

    public float getAfterProgress() {
        return afterProgress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProgressChange)) return false;
        ProgressChange that = (ProgressChange) o;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, unlike ==, which
        // keeps equals consistent with hashCode.
        return Float.compare(that.getBeforeProgress(), getBeforeProgress()) == 0 &&
                Float.compare(that.getAfterProgress(), getAfterProgress()) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getBeforeProgress(), getAfterProgress());
    }

    @Override
    public String toString() {
        // Uses the default locale and six decimals, e.g. 0.250000 -> 0.500000.
        return String.format("%f -> %f",getBeforeProgress(),getAfterProgress());
    }
}
