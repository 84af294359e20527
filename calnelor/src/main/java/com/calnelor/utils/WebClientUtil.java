/*
 * Builds HtmlUnit clients that emulate Chrome, skip CSS, accept any HTTPS certificate and return
 * error pages instead of throwing, optionally through an HTTP proxy.
 */
package com.calnelor.utils;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebClientOptions;

import org.apache.commons.lang3.StringUtils;

public class WebClientUtil {

    public static WebClient getWebClient(String proxy) {
        return getWebClient(proxy, true);
    }

    /**
     * 采集用的 HtmlUnit 客户端
     *
     * @param proxy      代理 ip:port，为空则不使用代理
     * @param javaScript 是否执行 JS
     */
    public static WebClient getWebClient(String proxy, boolean javaScript) {
        WebClient webClient = new WebClient(BrowserVersion.CHROME);
        WebClientOptions options = webClient.getOptions();
        options.setUseInsecureSSL(true);
        options.setJavaScriptEnabled(javaScript);
        options.setCssEnabled(false);
        options.setThrowExceptionOnScriptError(false);
        options.setThrowExceptionOnFailingStatusCode(false);
        if (StringUtils.isNotBlank(proxy)) {
            String[] hostPort = proxy.trim().split(":");
            options.setProxyConfig(new ProxyConfig(hostPort[0], Integer.parseInt(hostPort[1])));
        }
        return webClient;
    }
}
