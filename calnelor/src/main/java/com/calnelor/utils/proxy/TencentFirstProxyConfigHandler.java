/*
 * Proxy-chain handler that uses one fixed host:port taken from CommonConfig instead of fetching a
 * new address. setProxyConfig splits that value, validates it, and on success replaces the bucket
 * at PROXYCONFIGMAP_KEY with the entry and a three-hour TTL; if validation fails it returns null
 * and leaves the bucket unchanged. doHandler returns the inner proxyConfig map. On a null result
 * or an exception it hands the WebClient to next, or returns null when this is the last handler.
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
 * 公司买的腾讯代理(1)
 **/
public class TencentFirstProxyConfigHandler extends AbstractProxyConfigHandler {

    public static String IP_PROXY_ADDRESS_TENCENT_FIRST = CommonConfig.IP_PROXY_ADDRESS_TENCENT_FIRST;

    /**
     * Label written as the first field of this handler's file log lines.
     */
    public static String PROXY_STRATEGY = "腾讯1";

    public TencentFirstProxyConfigHandler(RedissonLock redissonLock) {
        super(redissonLock);
    }

    @Override
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public Map<String, String> doHandler(WebClient webClient) {
        XxlJobLogger.log("根据DCS采集配置,使用公司(腾讯1)IP代理........");
        try {
            Map<String, Map<String, String>> proxyConfigMap = setProxyConfig(webClient);
            if (proxyConfigMap != null) {
                // Only the inner map stored under proxyConfig is handed back up the chain.
                return proxyConfigMap.get("proxyConfig");
            }
        } catch (Exception e) {
            XxlJobLogger.log("使用公司代理IP失败，errorMsg={}", e.getMessage());
        }
        //调用自己的setProxy方法拿不到ip，继续往下走，使用下一种方式的getProxy
        if (null != next) {
            XxlJobLogger.log("获取公司(腾讯1)IP代理失败,使用下一种代理策略...");
            // Whatever the next handler returns is passed back unchanged.
            return next.doHandler(webClient);
        }
        //无下一个处理器，直接返回null交由上层处理
        return null;
    }

    @Override
    public Map<String, Map<String, String>> setProxyConfig(WebClient webClient) throws Exception {
        // e.g. "h:3128" gives proxyIp "h" and proxyPort "3128"; a value without a colon throws
        // ArrayIndexOutOfBoundsException, which doHandler catches before it moves on to next.
        String proxyIp = IP_PROXY_ADDRESS_TENCENT_FIRST.split(":")[0];
        String proxyPort = IP_PROXY_ADDRESS_TENCENT_FIRST.split(":")[1];
        XxlJobLogger.log("使用公司代理IP【{}:{}】", proxyIp, proxyPort);
        //验证代理IP有效性
        RBucket<Map<String, Map<String, String>>> keyObject = redissonLock.getRedissonManager().getRedisson()
                .getBucket(PROXYCONFIGMAP_KEY);
        if (!validateProxy(proxyIp, proxyPort)) {
            XxlJobLogger.log("使用公司代理IP【{}:{}】有效性检查失败...", proxyIp, proxyPort);
            saveFileLog("{}    {}:{}   无效", PROXY_STRATEGY, proxyIp, proxyPort);
            // Returning null keeps the earlier bucket contents and lets doHandler try the next
            // handler.
            return null;
        } else {
            saveFileLog("{}    {}:{}   成功", PROXY_STRATEGY, proxyIp, proxyPort);
        }
        // Same outer/inner map shape that ProxyIpFactory.getProxy reads back.
        Map<String, Map<String, String>> proxyConfigMap = new HashMap<>();
        Map<String, String> map = new HashMap<>();
        map.put("proxyIp", proxyIp);
        map.put("proxyPort", proxyPort);
        map.put("createTime", DateUtils.getNowTime());
        //设置失效时间
        map.put("expire", "180");
        proxyConfigMap.put("proxyConfig", map);
        // Delete, set, then expire: the new entry replaces the old one and lives for three hours.
        keyObject.delete();
        //记录代理IP信息
        keyObject.set(proxyConfigMap);
        keyObject.expire(3, TimeUnit.HOURS);
        return proxyConfigMap;
    }
}
