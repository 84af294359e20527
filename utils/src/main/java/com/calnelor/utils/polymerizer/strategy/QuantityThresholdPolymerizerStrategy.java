/*
 * Signals a flush once the pool already holds threshold items, so used alone it yields batches of
 * exactly threshold items.
 */
package com.calnelor.utils.polymerizer.strategy;

import com.calnelor.utils.polymerizer.PolymerizerBehavior;
import com.calnelor.utils.polymerizer.PolymerizerStrategy;

import java.util.Collection;

public class QuantityThresholdPolymerizerStrategy implements PolymerizerStrategy{

    private int threshold;

    public QuantityThresholdPolymerizerStrategy(int threshold) {
        this.threshold = threshold;
        if(this.threshold <= 0 ){
            throw new IllegalArgumentException("threshold must be greater than 0");
        }
    }

    @Override
    public PolymerizerBehavior check(Collection data, Object newData) {
        // With threshold 1, every item after the first flushes its lone predecessor.
        if(data.size() >= threshold){
            return PolymerizerBehavior.BEFORE_ADD;
        }
        return PolymerizerBehavior.SILENCE;
    }
}
