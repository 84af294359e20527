/*
 * Works out the scheme prefix for a request from the values the caller already has.
 */
package com.calnelor.utils;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestUtil {

    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";

    /**
     * 协议头: 先看 url，再看 host，都没有则用默认值
     */
    public static String getWebProtocol(String url, String host, String defaultProtocol) {
        for (String value : new String[]{url, host}) {
            if (StringUtils.startsWithIgnoreCase(value, HTTPS)) {
                return HTTPS;
            }
            if (StringUtils.startsWithIgnoreCase(value, HTTP)) {
                return HTTP;
            }
        }
        return defaultProtocol;
    }
}
