package com.calnelor.utils.polymerizer;

import com.calnelor.utils.polymerizer.strategy.PolymerizerStrategyFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PolymerizerTest {

    @Test
    void batchesAreReleasedByQuantityThresholdAndByAttributeSwitch() {
        // The first character decides the batch key; a switch of key or a third item releases the
        // pending batch.
        Polymerizer<String> polymerizer = new Polymerizer<>(List.of(
                PolymerizerStrategyFactory.getAttributeSwitchStrategy(s -> s == null ? null : ((String) s).charAt(0)),
                PolymerizerStrategyFactory.getQuantityThresholdStrategy(3)));
        List<Collection<String>> batches = new ArrayList<>();
        for (String item : Arrays.asList("a1", "a2", "a3", "a4", "b1", "b2", null, null)) {
            polymerizer.polymerize(item, batches::add);
        }
        // a1–a3 go at the threshold, a4 when b1 switches key, and b1–b2 when null switches key.
        assertEquals(List.of(List.of("a1", "a2", "a3"), List.of("a4"), List.of("b1", "b2")), batches);
        assertEquals(2, polymerizer.size());
        // The trailing nulls remain pending until clean, which empties the buffer; a second clean
        // returns nothing.
        assertEquals(Arrays.asList(null, null), polymerizer.clean());
        assertEquals(List.of(), polymerizer.clean());
    }

    @Test
    void thresholdMustBePositive() {
        assertThrows(IllegalArgumentException.class, () -> PolymerizerStrategyFactory.getQuantityThresholdStrategy(0));
    }
}
