/*
 * Supplies a fixed proxy, read from CommonConfig, as one link in a chain of proxy handlers for the
 * 漕河泾 strategy. doHandler calls setProxyConfig, which splits the configured host:port and checks
 * it with the inherited validateProxy. It logs the outcome to file and, on success, stores a
 * nested map under a per-account Redis key and returns it. A null result or any exception makes
 * doHandler pass the same client and account key to the next handler, or return null when there is
 * no next handler.
 */
package com.calnelor.proxy;

import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.core.config.CommonConfig;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.DateUtils;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;

public class CHJProxyConfigHandler extends AbstractProxyConfigHandler {

    public CHJProxyConfigHandler(RedissonLock redissonLock) {
        super(redissonLock);
    }

    /**
     * Copied once when the class is initialized, so later changes to CommonConfig are not seen
     * here.
     */
    public static String IP_PROXY_ADDRESS_CHJ =  CommonConfig.IP_PROXY_ADDRESS_CHJ;
    public static String PROXY_STRATEGY = "漕河泾";

    @Override
    public Map<String,String> doHandler(WebClient webClient, String accountKey) {
        XxlJobLogger.log("根据DCS采集配置,使用公司(漕河泾)IP代理........");
        try{
            // Exceptions, such as one from a malformed address, are caught below and never reach
            // the caller.
            Map<String, Map<String, String>> proxyConfigMap = setProxyConfig(webClient,accountKey);
            if(proxyConfigMap != null) {
                return  proxyConfigMap.get("proxyConfig");
            }
        }
        catch(Exception e) {
            XxlJobLogger.log("使用公司代理IP失败，errorMsg={}",e.getMessage());
        }
        // Reached both when validation fails and returns a null map and when an exception was
        // caught.
        if(null != next) {
            XxlJobLogger.log("获取公司(漕河泾)IP代理失败,使用下一种代理策略...");
            return next.doHandler(webClient, accountKey);
        }
        return null;
    }
    @Override
    public Map<String,Map<String,String>> setProxyConfig(WebClient webClient, String accountKey) throws Exception{
        // Expects "host:port"; a value without a colon makes index 1 throw, and doHandler treats
        // that as a failure.
        String proxyIp = IP_PROXY_ADDRESS_CHJ.split(":")[0];
        String proxyPort = IP_PROXY_ADDRESS_CHJ.split(":")[1];
        XxlJobLogger.log("使用公司代理IP【{}:{}】",proxyIp,proxyPort);
        // Both handlers use this key prefix, so the last one to succeed for an account overwrites
        // its entry.
        RBucket<Map<String, Map<String,String>>> keyObject = redissonLock.getRedissonManager().getRedisson().getBucket("job:ipproxy:map_cache:" + accountKey);

        // On failure nothing is written and no exception is raised, so any entry cached earlier
        // stays in place.
        if(!validateProxy(proxyIp, proxyPort)) {
            XxlJobLogger.log("使用公司代理IP【{}:{}】有效性检查失败...",proxyIp,proxyPort);
            saveFileLog("{}    {}:{}   无效" , PROXY_STRATEGY,proxyIp, proxyPort);
            //不落redis,不抛异常
            return null;
        }
        saveFileLog("{}    {}:{}   成功" , PROXY_STRATEGY,proxyIp, proxyPort);

        Map<String,Map<String,String>> proxyConfigMap = new HashMap<>();
        Map<String,String> map = new HashMap<String, String>();
        map.put("proxyIp", proxyIp);
        map.put("proxyPort", proxyPort);
        map.put("createTime", DateUtils.getNowTime());
        map.put("expire", "180");
        proxyConfigMap.put("proxyConfig", map);
        // A Redis SET drops any existing TTL, so expire must come after set; the key then lives
        // three hours.
        keyObject.delete();
        keyObject.set(proxyConfigMap);
        keyObject.expire(3L,TimeUnit.HOURS);

        return proxyConfigMap;
    }
}
