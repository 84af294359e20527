package com.calnelor.utils.progress;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Notice carrying the value passed to complete, possibly null.
 */
public class ProgressFinished<T> implements ProgressNotification {

    private T value;

    public ProgressFinished(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The type argument is erased here, so two notices with equal values are equal whatever
        // their T; two null values also compare equal.
        if (!(o instanceof ProgressFinished)) return false;
        ProgressFinished<?> that = (ProgressFinished<?>) o;
        return Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getValue());
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ProgressFinished.class.getSimpleName() + "[", "]")
                .add("value=" + value)
                .toString();
    }
}
