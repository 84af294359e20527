/*
 * A pair of init and destroy hooks, both allowed to throw any Exception.
 */
package com.calnelor.utils.lifecycle;

/**
 * 生命周期
 */
public interface Lifecycle {

    void init() throws Exception;

    void destroy() throws Exception;
}
