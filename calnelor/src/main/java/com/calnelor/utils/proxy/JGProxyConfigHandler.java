/*
 * Obtains a proxy from an HTTP endpoint as one link of the handler chain. setProxyConfig fetches
 * the endpoint with the caller's WebClient and reads the first element of the JSON "data" array.
 * It counts the request in Redis, validates the proxy and counts successes. A passing proxy is
 * cached under the shared key together with the provider's expire_time. doHandler treats a null
 * result or any exception, such as a network error, a missing "data" field or a body that is not
 * JSON, as failure and moves to the next handler.
 */
package com.calnelor.utils.proxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.calnelor.core.config.CommonConfig;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.bean.enums.IntConstant;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.DateUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;

/**
 * 极光代理
 */
public class JGProxyConfigHandler extends AbstractProxyConfigHandler {

    /**
     * Unlike the fixed-address handlers, this setting is a URL that is fetched, not a "host:port"
     * pair.
     */
    public static String IP_PROXY_ADDRESS_JG = CommonConfig.IP_PROXY_ADDRESS_JG;

    public static String PROXY_STRATEGY = "极光代理";

    public JGProxyConfigHandler(RedissonLock redissonLock) {
        super(redissonLock);
    }

    @Override
    public Map<String, String> doHandler(WebClient webClient) {
        XxlJobLogger.log("根据DCS采集配置,使用极光代理........");
        try {
            Map<String, Map<String, String>> proxyConfigMap = setProxyConfig(webClient);
            if (proxyConfigMap != null) {
                return proxyConfigMap.get("proxyConfig");
            }
        } catch (Exception e) {
            XxlJobLogger.log("获取极光代理失败，errorMsg={}", e.getMessage());
        }
        if (null != next) {
            XxlJobLogger.log("获取极光代理失败,使用下一种代理策略...");
            return next.doHandler(webClient);
        }
        return null;
    }

    @Override
    public Map<String, Map<String, String>> setProxyConfig(WebClient webClient) throws Exception {

        RBucket<Map<String, Map<String, String>>> keyObject = redissonLock.getRedissonManager().getRedisson().getBucket(PROXYCONFIGMAP_KEY);
        // Uses the caller's WebClient, so its own options apply to this request.
        HtmlPage proxyPage = webClient.getPage(IP_PROXY_ADDRESS_JG);
        String proxyData = proxyPage.getWebResponse().getContentAsString();
        JSONObject jsonObject = JSONObject.parseObject(proxyData);
        XxlJobLogger.log("获取代理IP：{}", jsonObject.toJSONString());
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        // An absent "data" field or an empty array throws here; doHandler catches it and falls
        // through.
        JSONObject jsonData = jsonArray.getJSONObject(0);
        String proxyIp = jsonData.getString("ip");
        String proxyPort = jsonData.getString("port");
        String expireTime = jsonData.getString("expire_time");
        // Counted for every parsed response before validation. Example: 10 requests and 7 valid
        // means REQUESTTOTAL_KEY reads 10, VALIDTOTAL_KEY reads 7, and 3 proxies failed.
        long requestCount = redissonLock.incr(REQUESTTOTAL_KEY);
        XxlJobLogger.log("共请求极光代理IP {}次！", requestCount);

        if (!validateProxy(proxyIp, proxyPort)) {
            XxlJobLogger.log("极光代理IP【{}:{}】有效性检查失败...", proxyIp, proxyPort);
            saveFileLog("{}    {}:{}   无效", PROXY_STRATEGY, proxyIp, proxyPort);
            return null;
        }
        saveFileLog("{}    {}:{}   成功", PROXY_STRATEGY, proxyIp, proxyPort);
        // Incremented only after validation passes, so it never exceeds the request count from
        // this handler.
        long valid = redissonLock.incr(VALIDTOTAL_KEY);
        XxlJobLogger.log("其中【极光有效】IP代理{}个！", valid);

        Map<String, Map<String, String>> proxyConfigMap = new HashMap<>();
        Map<String, String> map = new HashMap<>();
        map.put("proxyIp", proxyIp);
        map.put("proxyPort", proxyPort);
        map.put("createTime", DateUtils.getNowTime());
        // The provider's expire_time is kept as received, next to the fixed "expire" value of 150.
        map.put("expireTime", expireTime);//过期时间
        map.put("expire", "150");//重试时间(过期即重试)
        proxyConfigMap.put("proxyConfig", map);
        // Replaces any entry that another handler cached under the shared key.
        keyObject.delete();
        keyObject.set(proxyConfigMap);
        // The TTL is applied after set, so the entry briefly has no expiry.
        keyObject.expire(IntConstant.HUNDRED_TWENTY, TimeUnit.MINUTES);//缓存2h
        return proxyConfigMap;
    }

}
