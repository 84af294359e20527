/*
 * Contract for enums that expose a numeric index, a string key and a display label.
 */
package com.calnelor.bean.enums;

public interface ValuedEnum<T> {
    int getIndex();
    String getKey();
    String getLabel();
}
