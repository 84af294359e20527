/*
 * Fetches one proxy address from the URL held in IP_PROXY_ADDRESS_KUAI, checks that it works, and
 * on success stores it in a Redis bucket; on failure it falls through to the next handler in the
 * chain. doHandler wraps setProxyConfig, and a null result or any exception makes it delegate to
 * next, or return null when it is the last handler. setProxyConfig parses the JSON reply and stops
 * when code is 1. Otherwise it takes the first proxy_list entry, counts the request, validates the
 * address, counts it as valid, and replaces the bucket contents with a two-hour TTL.
 */
package com.calnelor.utils.proxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gargoylesoftware.htmlunit.Page;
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
 * 快代理Handler
 *
 */
public class KuaiProxyConfigHandler extends AbstractProxyConfigHandler {

    public static String IP_PROXY_ADDRESS_KUAI = CommonConfig.IP_PROXY_ADDRESS_KUAI;

    /**
     * Label written as the first field of each file log line from this handler.
     */
    public static String PROXY_STRATEGY = "快代理";

    public KuaiProxyConfigHandler(RedissonLock redissonLock) {
        super(redissonLock);
    }

    @Override
    @SuppressWarnings({"AlibabaUndefineMagicConstant", "AlibabaAvoidManuallyCreateThread"})
    public Map<String, String> doHandler(WebClient webClient) {
        XxlJobLogger.log("根据DCS采集配置,使用快IP代理........");
        try {
            // The outer map keeps its entry under the key proxyConfig, and only that inner map is
            // returned to the caller.
            Map<String, Map<String, String>> proxyConfigMap = setProxyConfig(webClient);
            if (proxyConfigMap != null) {
                return proxyConfigMap.get("proxyConfig");
            }
        } catch (Exception e) {
            XxlJobLogger.log("获取快IP代理失败，errorMsg={}", e.getMessage());
        }
        //调用自己的setProxy方法拿不到ip，继续往下走，使用下一种方式的getProxy
        if (null != next) {
            XxlJobLogger.log("获取快IP代理失败,使用下一种代理策略...");
            // The same WebClient is passed down the chain, and whatever the next handler returns
            // is returned as is.
            return next.doHandler(webClient);
        }
        //无下一个处理器，直接返回null交由上层处理
        return null;
    }

    @Override
    public Map<String, Map<String, String>> setProxyConfig(WebClient webClient) throws Exception {
        // The bucket handle is taken first but is only written after the proxy has passed
        // validation, so a failed fetch leaves the earlier cached entry in place.
        RBucket<Map<String, Map<String, String>>> keyObject = redissonLock.getRedissonManager().getRedisson()
                .getBucket(PROXYCONFIGMAP_KEY);
        //获取快代理IP
        Page proxyPage = webClient.getPage(IP_PROXY_ADDRESS_KUAI);
        String proxyData = proxyPage.getWebResponse().getContentAsString();
        JSONObject jsonObject = JSONObject.parseObject(proxyData);
        XxlJobLogger.log("获取代理IP：{}", jsonObject.toJSONString());
        //返回一个json，其中的"data" 那一栏里面有一个"proxy_list"
        JSONObject data = jsonObject.getJSONObject("data");
        Integer code = jsonObject.getInteger("code");
        //code为1表示当天获取次数已用完
        if (code == 1) {
            XxlJobLogger.log("快IP代理当天获取次数已用完...");
            saveFileLog("{}    快IP代理当天获取次数已用完",
                    PROXY_STRATEGY);
            // Returning null rather than throwing still lets doHandler try the next handler.
            return null;
        }
        JSONArray array = data.getJSONArray("proxy_list");
        // Only the first list entry is used, and only the text before its first comma; e.g. an
        // entry "h:8080,x" gives proxyServer "h:8080", proxyIp "h" and proxyPort "8080".
        String proxyServer = array.get(0).toString().split(",")[0];
        String proxyIp = proxyServer.split(":")[0];
        String proxyPort = proxyServer.split(":")[1];

        // This counter is bumped before validation, so it counts every fetched proxy, while
        // VALIDTOTAL_KEY_KUAI below counts only those that pass.
        long requestCount = redissonLock.incr(REQUESTTOTAL_KEY_KUAI);
        XxlJobLogger.log("共请求快IP代理 {}次！", requestCount);
        //验证代理IP有效性
        if (!validateProxy(proxyIp, proxyPort)) {
            XxlJobLogger.log("快IP代理【{}:{}】有效性检查失败...", proxyIp, proxyPort);
            saveFileLog("{}    {}:{}   无效", PROXY_STRATEGY, proxyIp, proxyPort);
            return null;
        } else {
            saveFileLog("{}    {}:{}   成功", PROXY_STRATEGY, proxyIp, proxyPort);
            long valid = redissonLock.incr(VALIDTOTAL_KEY_KUAI);
            XxlJobLogger.log("其中【快IP有效】IP代理{}个！", valid);
        }
        // Same shape that ProxyIpFactory.getProxy reads back: outer key proxyConfig, inner keys
        // proxyIp, proxyPort, createTime and expire.
        Map<String, Map<String, String>> proxyConfigMap = new HashMap<>();
        Map<String, String> map = new HashMap<>();
        map.put("proxyIp", proxyIp);
        map.put("proxyPort", proxyPort);
        map.put("createTime", DateUtils.getNowTime());
        //设置代理ip地址的有效时间，不是缓存的失效时间
        map.put("expire", "150");
        proxyConfigMap.put("proxyConfig", map);
        // The bucket is deleted, rewritten and then given a two-hour TTL, which is separate from
        // the stored "expire" value of 150.
        keyObject.delete();
        //记录代理IP信息
        keyObject.set(proxyConfigMap);
        keyObject.expire(2, TimeUnit.HOURS);
        return proxyConfigMap;
    }
}
