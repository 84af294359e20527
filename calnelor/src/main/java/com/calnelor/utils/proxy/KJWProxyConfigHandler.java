/*
 * Offers one configured "host:port" proxy as a handler in the chain. setProxyConfig validates the
 * address, logs the result to file, and on success replaces the shared Redis entry with a new
 * proxyConfig map that expires after three hours. doHandler unwraps "proxyConfig" from that
 * result. On a null result or an exception, doHandler delegates to the next handler, and returns
 * null when there is none.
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
 * 科技网(宝山)
 */
public class KJWProxyConfigHandler extends AbstractProxyConfigHandler {

    /**
     * Taken from CommonConfig at class load; a blank or null value makes setProxyConfig throw, and
     * doHandler handles that as a failure.
     */
    public static String IP_PROXY_ADDRESS_KJW = CommonConfig.IP_PROXY_ADDRESS_KJW;

    public static String PROXY_STRATEGY = "科技网(宝山)";

    public KJWProxyConfigHandler(RedissonLock redissonLock) {
        super(redissonLock);
    }

    @Override
    public Map<String, String> doHandler(WebClient webClient) {
        XxlJobLogger.log("根据DCS采集配置,使用公司(宝山)IP代理........");
        try {
            // Only the inner map is returned, so callers never see the outer "proxyConfig"
            // wrapper.
            Map<String, Map<String, String>> proxyConfigMap = setProxyConfig(webClient);
            if (proxyConfigMap != null) {
                return proxyConfigMap.get("proxyConfig");
            }
        } catch (Exception e) {
            XxlJobLogger.log("使用公司代理IP失败，errorMsg={}", e.getMessage());
        }
        // Delegation happens once per failure, so the chain is walked at most once per call.
        if (null != next) {
            XxlJobLogger.log("获取公司(宝山)IP代理失败,使用下一种代理策略...");
            return next.doHandler(webClient);
        }
        return null;
    }

    @Override
    public Map<String, Map<String, String>> setProxyConfig(WebClient webClient) throws Exception {
        // Splitting twice parses the setting twice; index 0 is the host and index 1 is the port.
        String proxyIp = IP_PROXY_ADDRESS_KJW.split(":")[0];
        String proxyPort = IP_PROXY_ADDRESS_KJW.split(":")[1];

        XxlJobLogger.log("使用公司代理IP【{}:{}】", proxyIp, proxyPort);

        RBucket<Map<String, Map<String, String>>> keyObject = redissonLock.getRedissonManager().getRedisson().getBucket(PROXYCONFIGMAP_KEY);
        // A failed check returns before any Redis write, keeping the previous cached entry.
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
        // Kept as text, as every value in this map is a String.
        map.put("expire", "180");//重试时间(过期即重试)
        proxyConfigMap.put("proxyConfig", map);
        // Deleting first ensures the bucket holds only this handler's entry after set.
        keyObject.delete();
        keyObject.set(proxyConfigMap);
        keyObject.expire(3, TimeUnit.HOURS);//缓存3h
        return proxyConfigMap;
    }

}
