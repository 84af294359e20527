/*
 * Checks whether a template's check-site URL is reachable by sending a single HEAD request, either
 * directly or through a proxy from ProxyIpFactory. validateSiteUrlRobustly fills in the URL from
 * HttpConfig, skips the check when it is blank or "no", chooses proxy or direct, and then calls
 * checkUrlRobustly. That method builds a new client on every call and runs the request on its own
 * executor thread under an overall time limit. checkStatus maps the response code to a result,
 * reading extra rejected codes from HttpConfig on every call.
 */
package com.calnelor.proxy;

import com.google.common.base.Splitter;
import com.calnelor.account.AbstractLoginSys;
import com.calnelor.account.domain.AccountTemplateDO;
import com.calnelor.apollo.utils.ErrorUtil;
import com.calnelor.apollo.utils.MD5Util;
import com.calnelor.janus.config.core.config.HttpConfig;
import com.calnelor.proxy.domain.IpResponse;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ValidateSiteHelper {

    /**
     * 健壮性检查站点地址
     *
     * @param templateDO 任务模板信息
     * @return true-检测正常，false-检测异常
     */
    public static boolean validateSiteUrlRobustly(AccountTemplateDO templateDO) {
        try {
            // The config value is used only when the template has no URL, and it is written back
            // into the caller's template, so later reads of the template see it.
            if (StringUtils.isBlank(templateDO.getCheckSiteUrl())) {
                String checkSiteUrl = HttpConfig.getConfig("checkSiteUrl");
                templateDO.setCheckSiteUrl(checkSiteUrl);
            }

            // 1. 健壮性检查flag检查
            if (StringUtils.isBlank(templateDO.getCheckSiteUrl()) || Objects.equals(templateDO.getCheckSiteUrl(), "no")) {
                XxlJobLogger.log("不需要检验网站地址");
                return true;
            }

            XxlJobLogger.log("开始健壮性检查站点: " + templateDO.getCheckSiteUrl());

            // 2. 代理检查
            if (templateDO.getIpProxy() != null && templateDO.getIpProxy() == 1) {
                // 2. 获取代理信息并检查
                String ipProxyCacheKey = "local_ip_proxy_key_" + AbstractLoginSys.loginCacheKey(templateDO);
                // The cache key is built from the login cache key; the third argument is a
                // 32-character MD5 hex of the retail key, or of the site URL when the retail key
                // is blank.
                IpResponse ipResponse = ProxyIpFactory.getRemoteIpProxy(templateDO.getAccountId(),
                        templateDO.getProxyArea(),  MD5Util.getHexMD5Str(StringUtils.isNotBlank(templateDO.getRetailKey()) ? templateDO.getRetailKey() : templateDO.getSiteUrl(), 32),
                        templateDO.getProxyForm(), ipProxyCacheKey);

                // A null response or a blank IP does not fail the check; the URL is then checked
                // directly.
                if (null != ipResponse && !StringUtils.isBlank(ipResponse.getIp())) {
                    XxlJobLogger.log("使用代理检查: " + ipResponse.getIp() + ":" + ipResponse.getPort());
                    // A port that is not numeric makes parseInt throw, and the outer catch then
                    // returns true.
                    return checkUrlRobustly(templateDO.getCheckSiteUrl(), ipResponse.getIp(),
                            Integer.parseInt(ipResponse.getPort()), ipResponse.getBasicProxy());
                } else {
                    XxlJobLogger.log("未获取到代理IP，直接检查URL");
                    return checkUrlRobustly(templateDO.getCheckSiteUrl(), null, null, null);
                }
            } else {
                return checkUrlRobustly(templateDO.getCheckSiteUrl(), null, null, null);
            }

        } catch (Exception e) {
            // This also covers failures in the proxy lookup and in port parsing, all of which
            // yield true.
            XxlJobLogger.log("validateSiteUrlRobustly 异常: " + ErrorUtil.getStackMsg(e));
            // 异常时默认认为链接有效
            return true;
        }
    }

    /**
     * 带整体超时控制的URL检查
     */
    public static boolean checkUrlRobustly(String url, String proxyHost, Integer proxyPort, String basicProxy) {
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;

        try {
            // 1. 配置超时
            RequestConfig.Builder configBuilder = RequestConfig.custom()
                    .setConnectTimeout(10000)        // 连接超时10秒
                    .setSocketTimeout(15000)         // 读取超时15秒
                    .setConnectionRequestTimeout(10000) // 从连接池获取连接超时10秒
                    .setRedirectsEnabled(false);    // 不自动重定向

            // 2. 设置代理
            if (StringUtils.isNotBlank(proxyHost) && proxyPort != null) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                configBuilder.setProxy(proxy);
            }

            RequestConfig config = configBuilder.build();

            // 3. 创建HttpClient
            httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(config)
                    .setMaxConnTotal(20)
                    .setMaxConnPerRoute(10)
                    .setConnectionTimeToLive(30, TimeUnit.SECONDS)
                    .evictIdleConnections(30, TimeUnit.SECONDS)
                    .build();

            // 4. 使用HEAD请求
            HttpHead request = new HttpHead(url);
            // The same config is set on the request as well as on the client default, so both use
            // the same timeouts and proxy.
            request.setConfig(config);
            setCommonHeaders(request);

            if (StringUtils.isNotBlank(basicProxy)) {
                request.addHeader("Proxy-Authorization", basicProxy);
            }

            // The 20-second overall limit passed below caps the worst case, which the socket
            // settings alone would not: 10 s to connect plus 15 s to read could reach 25 s.
            XxlJobLogger.log("开始检查URL: " + url + (proxyHost != null ? " 通过代理: " + proxyHost + ":" + proxyPort : ""));

            // 5. 使用独立线程执行HTTP请求并设置超时
            return executeWithOverallTimeout(httpClient, request, url, 20000); // 20秒总超时

        } catch (Exception e) {
            // Failures while building the client or request, such as HttpHead rejecting a
            // malformed URL, count as unreachable here, unlike the outer catch in
            // validateSiteUrlRobustly.
            XxlJobLogger.log("checkUrlRobustly 检查异常: " + e.getMessage());
            return false;
        } finally {
            // The client is closed once executeWithOverallTimeout returns, including after a
            // timeout when the worker thread may still be busy.
            closeResources(response, httpClient);
        }
    }

    /**
     * 使用额外线程执行HTTP请求并设置整体超时
     */
    private static boolean executeWithOverallTimeout(CloseableHttpClient httpClient, HttpHead request,
                                                     String url, long timeoutMs) {
        // Each call gets its own executor, and the finally block shuts it down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = null;

        try {
            // 提交任务到线程池
            future = executor.submit(() -> {
                // try-with-resources closes the response; any I/O error inside the task becomes
                // false instead of propagating to get.
                try (CloseableHttpResponse response = httpClient.execute(request)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    XxlJobLogger.log("URL检查完成: " + url + " 状态码: " + statusCode);

                    return checkStatus(statusCode);

                } catch (Exception e) {
                    XxlJobLogger.log("HTTP执行异常: " + e.getMessage());
                    return false;
                }
            });

            // 等待结果，设置超时
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);

        } catch (TimeoutException e) {
            XxlJobLogger.log("URL检查超时: " + url + " 超过 " + timeoutMs + "ms");
            // cancel(true) interrupts the worker thread still waiting on the request.
            future.cancel(true); // 取消任务
            return false;

        } catch (Exception e) {
            // Reached when the waiting thread is interrupted or get fails in another way, since
            // the task catches its own exceptions.
            XxlJobLogger.log("总体执行异常: " + e.getMessage());
            return false;
        } finally {
            // 关闭线程池
            executor.shutdown();
            try {
                // After a result or a cancel, waits up to 2 s for the worker to finish and then
                // forces shutdown.
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sends fixed browser-style headers; Connection: close asks the server not to keep the
     * connection alive, which fits a client used only once.
     */
    private static void setCommonHeaders(HttpRequestBase request) {
        request.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
        request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.setHeader("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        request.setHeader("Accept-Encoding", "gzip, deflate, br");
        request.setHeader("Connection", "close");
    }

    private static void closeResources(CloseableHttpResponse response, CloseableHttpClient httpClient) {
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                XxlJobLogger.log("关闭response异常: " + e.getMessage());
            }
        }
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                XxlJobLogger.log("关闭httpClient异常: " + e.getMessage());
            }
        }
    }

    /**
     * Codes that always fail besides 5xx; they are held as strings, so each status is compared as
     * statusCode + "".
     */
    private static List<String> status = Arrays.asList("408");


    /**
     * 判断状态码，5xx、408及配置的状态码视为异常
     */
    private static boolean checkStatus(int statusCode) {
        // Checks run in order: 5xx, then the fixed list, then config. For example, 503 and 408
        // give false, while 404 gives true unless collect_checkStatus is "403,404". A 302 passes
        // because redirects are not followed.
        if (statusCode >= 500) {
            return false;
        }
        if (status.contains(statusCode + "")) {
            return false;
        }
        String ck = HttpConfig.getConfig("collect_checkStatus");
        if (StringUtils.isNotBlank(ck)) {
            // The split does not trim, so "403, 404" yields " 404", which never matches 404.
            List<String> cks = Splitter.on(",").splitToList(ck);
            if (cks.contains(statusCode + "")) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) {

    }

}
