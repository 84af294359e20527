/*
 * Supplies one fixed proxy address, read from configuration, as a link in the proxy handler chain.
 * doHandler calls setProxyConfig, which splits the "host:port" value and checks it with
 * validateProxy. The outcome is written to the file log. On success, a new proxyConfig entry is
 * cached in the shared Redis bucket and returned. A failed check or any thrown exception makes
 * doHandler hand the same WebClient to the next handler, or return null if there is none.
 */
package com.calnelor.utils.proxy;

import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.core.config.CommonConfig;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.DateUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;

/**
 * 公司代理ip(阿里云)
 */
public class ALIYUNProxyConfigHandler extends AbstractProxyConfigHandler {

    /**
     * Read once when the class loads. A value without a colon makes setProxyConfig throw
     * ArrayIndexOutOfBoundsException, and doHandler treats that as a failure.
     */
    public static String IP_PROXY_ADDRESS_ALIYUN = CommonConfig.IP_PROXY_ADDRESS_ALIYUN;

    /**
     * Label that starts each file-log line from this handler.
     */
    public static String PROXY_STRATEGY = "阿里云";

    public ALIYUNProxyConfigHandler(RedissonLock redissonLock) {
        super(redissonLock);
    }

    @Override
    public Map<String, String> doHandler(WebClient webClient) {
        XxlJobLogger.log("根据DCS采集配置,使用公司(阿里云)IP代理........");
        try {
            // Null means the address failed validation; only the inner "proxyConfig" map goes back
            // to the caller.
            Map<String, Map<String, String>> proxyConfigMap = setProxyConfig(webClient);
            if (proxyConfigMap != null) {
                return proxyConfigMap.get("proxyConfig");
            }
        } catch (Exception e) {
            XxlJobLogger.log("使用公司代理IP失败，errorMsg={}", e.getMessage());
        }
        // Reached on both a null result and a caught exception, so either one falls through to the
        // next source.
        if (null != next) {
            XxlJobLogger.log("获取公司(阿里云)IP代理失败,使用下一种代理策略...");
            return next.doHandler(webClient);
        }
        return null;
    }

    @Override
    public Map<String, Map<String, String>> setProxyConfig(WebClient webClient) throws Exception {
        String proxyIp = IP_PROXY_ADDRESS_ALIYUN.split(":")[0];
        String proxyPort = IP_PROXY_ADDRESS_ALIYUN.split(":")[1];

        XxlJobLogger.log("使用公司代理IP【{}:{}】", proxyIp, proxyPort);

        // The bucket is fetched before validation but written only on success, so a failed check
        // leaves any earlier cached entry in place.
        RBucket<Map<String, Map<String, String>>> keyObject = redissonLock.getRedissonManager().getRedisson().getBucket(PROXYCONFIGMAP_KEY);
        if (!validateProxy(proxyIp, proxyPort)) {
            XxlJobLogger.log("使用公司代理IP【{}:{}】有效性检查失败...", proxyIp, proxyPort);
            saveFileLog("{}    {}:{}   无效", PROXY_STRATEGY, proxyIp, proxyPort);
            return null;
        }
        saveFileLog("{}    {}:{}   成功", PROXY_STRATEGY, proxyIp, proxyPort);

        Map<String, Map<String, String>> proxyConfigMap = new HashMap<>();
        Map<String, String> map = new HashMap<>();
        map.put("proxyIp", proxyIp);
        map.put("proxyPort", proxyPort);
        map.put("createTime", DateUtils.getNowTime());
        map.put("expire", "180");//重试时间(过期即重试)
        proxyConfigMap.put("proxyConfig", map);
        // The key is shared by every handler, so delete then set replaces whatever entry another
        // handler cached before.
        keyObject.delete();
        keyObject.set(proxyConfigMap);
        // The TTL is applied after set, so the new value has no expiry until this call runs.
        keyObject.expire(3, TimeUnit.HOURS);//缓存3h
        return proxyConfigMap;
    }

}
