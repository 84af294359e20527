/*
 * Notification wrapping the throwable a progress ended with, as sent by
 * DefaultProgress.completeError.
 */
package com.calnelor.utils.progress;

import java.util.Objects;
import java.util.StringJoiner;

public class ProgressWrong implements ProgressNotification {

    private Throwable ex;

    public ProgressWrong(Throwable ex) {
        this.ex = ex;
    }

    public Throwable getEx() {
        return ex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProgressWrong)) return false;
        ProgressWrong that = (ProgressWrong) o;
        // Equality defers to the throwable's own equals, which Throwable leaves as identity, so
        // two separately created exceptions differ unless a subclass overrides it.
        return Objects.equals(getEx(), that.getEx());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getEx());
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ProgressWrong.class.getSimpleName() + "[", "]")
                .add("ex=" + ex)
                .toString();
    }
}
