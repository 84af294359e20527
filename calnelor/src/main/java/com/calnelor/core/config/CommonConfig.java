/*
 * Copies the collection root path and the proxy provider settings from the Spring Environment into
 * public static fields when the bean is constructed, so static helpers such as FileUtil can read
 * them without injection. Until the context has created this bean every field is null, and any
 * property that is not set leaves its field null as well.
 */
package com.calnelor.core.config;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Settings read as static fields, filled from the service's properties when the context starts.
 */
@Component
public class CommonConfig {

    // 采集文件根目录
    public static String DCS_FILE_ROOT_PATH;
    // 代理IP: 提供商接口地址
    public static String IP_PROXY_ADDRESS_KUAI;
    public static String IP_PROXY_ADDRESS_JG;
    // 代理IP: host:port
    public static String IP_PROXY_ADDRESS_CHJ;
    public static String IP_PROXY_ADDRESS_KJW;
    public static String IP_PROXY_ADDRESS_ALIYUN;
    public static String IP_PROXY_ADDRESS_TENCENT_FIRST;
    public static String IP_PROXY_ADDRESS_TENCENT_SECOND;

    public CommonConfig(Environment env) {
        DCS_FILE_ROOT_PATH = env.getProperty("dcs.file-root-path");
        IP_PROXY_ADDRESS_KUAI = env.getProperty("dcs.ip-proxy.kuai");
        IP_PROXY_ADDRESS_JG = env.getProperty("dcs.ip-proxy.jg");
        IP_PROXY_ADDRESS_CHJ = env.getProperty("dcs.ip-proxy.chj");
        IP_PROXY_ADDRESS_KJW = env.getProperty("dcs.ip-proxy.kjw");
        IP_PROXY_ADDRESS_ALIYUN = env.getProperty("dcs.ip-proxy.aliyun");
        IP_PROXY_ADDRESS_TENCENT_FIRST = env.getProperty("dcs.ip-proxy.tencent-first");
        IP_PROXY_ADDRESS_TENCENT_SECOND = env.getProperty("dcs.ip-proxy.tencent-second");
    }
}
