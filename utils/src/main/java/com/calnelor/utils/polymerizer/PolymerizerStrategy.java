/*
 * Contract for deciding, per incoming item, whether the pool flushes.
 */
package com.calnelor.utils.polymerizer;

import java.util.Collection;

public interface PolymerizerStrategy {

    //检查行为
    PolymerizerBehavior check(Collection dataPool, Object newEntity);
}
