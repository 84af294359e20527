/*
 * Flushes the pool when a derived attribute of the new item differs from that of the first pooled
 * item.
 */
package com.calnelor.utils.polymerizer.strategy;

import com.calnelor.utils.polymerizer.PolymerizerBehavior;
import com.calnelor.utils.polymerizer.PolymerizerStrategy;

import java.util.Collection;
import java.util.function.Function;

public class AttributeSwitchPolymerizerStrategy implements PolymerizerStrategy{

    private Function<Object,Object> parser;

    public AttributeSwitchPolymerizerStrategy(Function<Object,Object> parser) {
        this.parser = parser;
    }

    @Override
    public PolymerizerBehavior check(Collection data, Object newData) {
        // With nothing to compare against, it defers to the next strategy.
        if(data.isEmpty()){
            return PolymerizerBehavior.SILENCE;
        }
        final Object oldAttr = parser.apply(data.iterator().next());
        final Object newAttr = parser.apply(newData);

        // Two nulls match; a null against a non-null counts as a switch.
        if(oldAttr == null && newAttr == null){
            return PolymerizerBehavior.SILENCE;
        }
        if(oldAttr == null && newAttr != null){
            return PolymerizerBehavior.BEFORE_ADD;
        }
        if(oldAttr != null && newAttr == null){
            return PolymerizerBehavior.BEFORE_ADD;
        }
        // Compared by equals: with "A" pooled, a new "A" stays, while a new "B" flushes the "A"
        // items first.
        if(oldAttr.equals(newAttr)){
            return PolymerizerBehavior.SILENCE;
        }
        return PolymerizerBehavior.BEFORE_ADD;
    }
}
