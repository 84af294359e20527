/*
 * Static shortcuts that build the two strategy kinds; the threshold one throws
 * IllegalArgumentException for zero or less.
 */
package com.calnelor.utils.polymerizer.strategy;

import com.calnelor.utils.polymerizer.PolymerizerStrategy;

import java.util.function.Function;

public class PolymerizerStrategyFactory {

    //基于数量阈值
    public static PolymerizerStrategy getQuantityThresholdStrategy(int threshold){
        return new QuantityThresholdPolymerizerStrategy(threshold);
    }

    //基于属性切换
    public static PolymerizerStrategy getAttributeSwitchStrategy(Function parser){
        return new AttributeSwitchPolymerizerStrategy(parser);
    }
}
