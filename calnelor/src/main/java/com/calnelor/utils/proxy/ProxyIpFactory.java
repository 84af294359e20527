/*
 * Supplies a working proxy address map to crawling jobs. It tries the cached Redis entry
 * (revalidated), then the IP pool, and finally a fresh fetch through the handler chain under a
 * distributed lock. getIpProxy starts getIpProxyProcess at attempt 1. When the lock is busy,
 * getIpProxyLocked sleeps five seconds and re-enters getIpProxyProcess, so the cache and the pool
 * are checked again before each retry; attempt 10 throws. Inside the lock the cache is checked
 * once more, because another holder may have just filled it. A freshly fetched proxy is added to
 * the IP pool before it is returned.
 */
package com.calnelor.utils.proxy;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.bean.enums.IntConstant;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.SpringContext;
import com.calnelor.utils.WebClientUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RBucket;

/**
 * 代理IP获取工厂
 */
public class ProxyIpFactory {
    /**
     * Looked up when the class is first initialised, so the Spring context must already hold a
     * RedissonLock bean at that point.
     */
    private static final RedissonLock redissonLock = SpringContext.getBean(RedissonLock.class);

    /**
     * The bucket holds an outer map whose "proxyConfig" entry is the map of proxyIp, proxyPort,
     * createTime and expire.
     */
    final static String PROXYCONFIGMAP_KEY = "job:ipproxy:map_cache";
    /**
     * Only the holder of this lock runs the handler chain, which keeps concurrent jobs from
     * fetching new proxies at the same time.
     */
    final static String PROXY_IP_LOCK_KEY = "job:ipproxy:lockkey";

    /**
     * 获取代理IP
     */
    public static Map<String, String> getIpProxy(WebClient webClient) {
        return getIpProxyProcess(webClient, 1);
    }

    /**
     * 加锁获取新的代理IP，锁被占用时休眠后重试
     */
    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    private static Map<String, String> getIpProxyLocked(WebClient webClient, int times) {
        // times rises by one after each busy-lock wait, so at most nine lock attempts run before
        // the tenth call throws.
        if (times == 10) throw new RuntimeException("获取代理10次依然获取失败,退出...");
        XxlJobLogger.log("第{}次获取代理IP...", times);
        //加锁去获取代理IP
        boolean lock = redissonLock.lock(PROXY_IP_LOCK_KEY, IntConstant.SIXTY);
        if (lock) {
            Map<String, String> proxyConfig;
            try {
                XxlJobLogger.log("加锁成功,先获取缓存代理IP...");
                // A second cache check under the lock returns a proxy that another lock holder may
                // have stored while this caller waited.
                proxyConfig = getProxy();
                if (proxyConfig != null) {
                    return proxyConfig;
                }
                // The chain is rebuilt on every fresh fetch, and handlers are tried in the order
                // they are added; the shown handlers pass control to next when they produce
                // nothing.
                AbstractProxyConfigHandler.Builder builder = new AbstractProxyConfigHandler.Builder();
                //使用代理IP的先后顺序
                builder.addHandler(new KuaiProxyConfigHandler(redissonLock))
                        .addHandler(new JGProxyConfigHandler(redissonLock))
                        .addHandler(new ALIYUNProxyConfigHandler(redissonLock))
                        .addHandler(new TencentFirstProxyConfigHandler(redissonLock))
                        .addHandler(new TencentSecondProxyConfigHandler(redissonLock))
                        .addHandler(new KJWProxyConfigHandler(redissonLock));

                // The lock is released in finally before the result is checked, so the "all
                // proxies failed" exception below is thrown without holding it.
                proxyConfig = builder.build().doHandler(webClient);
            } finally {
                //释放锁, 缓存检查或代理获取抛出异常时也释放
                redissonLock.release(PROXY_IP_LOCK_KEY);
            }
            // An empty map is treated the same as null: no handler produced a usable proxy.
            if (proxyConfig == null || proxyConfig.isEmpty()) {
                // 如果所有的ip代理都没有，就抛异常
                throw new RuntimeException("获取代理失败..");
            }
            //将新的代理IP进行保存
            IpPoolProxyConfigHandler.addIpPoolProxy(proxyConfig);
            return proxyConfig;
        } else {
            //获取代理IP锁被占用
            XxlJobLogger.log("获取代理IP锁被占用,休眠5s...");
            //休眠5s钟
            try {
                // An interrupt (the job being stopped) ends the retries, with the flag kept.
                Thread.sleep(IntConstant.FIVE_THOUSAND);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("获取代理IP被中断", e);
            }
            //重新获取
            XxlJobLogger.log("重新获取IP代理...");
            // Recursing through getIpProxyProcess, not getIpProxyLocked, means the cache and the
            // IP pool are checked again before the next lock attempt.
            times++;
            return getIpProxyProcess(webClient, times);
        }
    }

    /**
     * 获取代理IP处理流程
     * 1,缓存获取，有效性验证
     * 2,IP池获取
     * 3,重新获取
     */
    public static Map<String, String> getIpProxyProcess(WebClient webClient, int times) {
        // The cached entry is returned only after validateProxy succeeds, so every call makes live
        // network requests.
        Map<String, String> proxyConfig = getProxy();
        if (proxyConfig != null) return proxyConfig;
        //从IP池获取
        proxyConfig = IpPoolProxyConfigHandler.getProxy();
        if (proxyConfig != null) return proxyConfig;
        //新代理IP获取
        return getIpProxyLocked(webClient, times);
    }

    /**
     * Returns the cached inner map only when it exists, is non-empty and its proxy passes
     * validation; otherwise it returns null and leaves the bucket untouched.
     */
    public static Map<String, String> getProxy() {
        //获取缓存中的代理IP
        RBucket<Map<String, Map<String, String>>> proxyConfigRBucket = redissonLock.getRedissonManager().getRedisson()
                .getBucket(PROXYCONFIGMAP_KEY);
        Map<String, Map<String, String>> proxyConfigMap = proxyConfigRBucket.get();
        //验证IP是否可用
        if (proxyConfigMap != null) {
            Map<String, String> proxyConfig = proxyConfigMap.get("proxyConfig");
            if (proxyConfig != null && !proxyConfig.isEmpty()) {
                String proxyIp = proxyConfig.get("proxyIp");
                String proxyPort = proxyConfig.get("proxyPort");
                if (validateProxy(proxyIp, proxyPort)) {
                    XxlJobLogger.log("缓存代理IP【{}:{}】有效！", proxyIp, proxyPort);
                    return proxyConfig;
                }
            }
        }
        return null;
    }

    /**
     * 验证代理IP有效性，先请求检测页面，失败再请求百度页面验证
     */
    public static boolean validateProxy(String proxyIp, String proxyPort) {
        //使用新的WebClient，防止关闭清楚了原来WebClient的所有属性
        WebClient webClientTmp = WebClientUtil.getWebClient(StringUtils.EMPTY);
        // A 3000 ms timeout per request, with up to two requests, bounds one check to about six
        // seconds of network waits.
        webClientTmp.getOptions().setTimeout(3000);
        webClientTmp.addRequestHeader("Cache-Control", "max-age=0,no-store");
        webClientTmp.addRequestHeader("Pragma", "no-cache");
        // A blank host or port skips both requests and falls through to return false.
        if (StringUtils.isNotBlank(proxyIp) && StringUtils.isNotBlank(proxyPort)) {
            // A non-numeric port makes parseInt throw here, outside the try, so the exception
            // reaches the caller instead of returning false.
            webClientTmp.getOptions().setProxyConfig(new ProxyConfig(proxyIp, Integer.parseInt(proxyPort)));
            //获取页面
            try {
                // The current time in the query string makes each URL distinct, which, together
                // with the no-cache headers above, keeps a cached reply from passing the check.
                Page testProxyPage = webClientTmp.getPage("http://checkip.proxycheck.example/?v=" + System.currentTimeMillis());
                String htmlString = testProxyPage.getWebResponse().getContentAsString();
                // The check counts as passed if the body contains the substring "ok"; otherwise a
                // second page is tried and must contain "submit".
                if (htmlString.contains("ok")) {
                    XxlJobLogger.log("宝山IDC机房请求，代理IP【{}:{}】有效！", proxyIp, proxyPort);
                    return true;
                } else {
                    XxlJobLogger.log("宝山IDC机房请求失败{}:{}", proxyIp, proxyPort);
                    testProxyPage = webClientTmp.getPage("https://baidu.com/?v=" + System.currentTimeMillis());
                    htmlString = testProxyPage.getWebResponse().getContentAsString();
                    if (htmlString.contains("submit")) {
                        XxlJobLogger.log("百度搜索请求，代理IP【{}:{}】有效！", proxyIp, proxyPort);
                        return true;
                    } else {
                        XxlJobLogger.log("百度搜索请求失败{}:{}", proxyIp, proxyPort);
                    }
                }
            } catch (Exception e) {
                XxlJobLogger.log("代理IP【{}:{}】有效性检查异常！msg={}", proxyIp, proxyPort, e.getMessage());
                // A timeout, proxy error or any other exception counts as invalid; finally closes
                // the temporary client in every case.
                return false;
            } finally {
                webClientTmp.close();
            }
        }
        // Reached when the host or port is blank, or when neither page matched.
        webClientTmp.close();
        return false;
    }

    /**
     * 获取代理IP 没有做有效性验证
     */
    public static Map<String, String> getIpProxy() {
        //先获取缓存中的代理IP
        RBucket<Map<String, Map<String, String>>> proxyConfigRBucket = redissonLock.getRedissonManager().getRedisson()
                .getBucket(PROXYCONFIGMAP_KEY);
        // Unlike getProxy, no validation is done here: it returns the cached inner map or null,
        // even if that proxy no longer works.
        Map<String, Map<String, String>> proxyConfigMap = proxyConfigRBucket.get();
        if (proxyConfigMap != null) {
            return proxyConfigMap.get("proxyConfig");
        }
        return null;
    }
}
