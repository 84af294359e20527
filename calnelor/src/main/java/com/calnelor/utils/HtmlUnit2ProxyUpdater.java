/*
 * Builds HtmlUnit WebClient instances that route requests through a given proxy host and port,
 * starting from a client made by WebClientUtil and then setting its proxy options. main builds one
 * client per proxy in turn, prints it and closes it before building the next. A helper fetches an
 * IP echo page through a client and prints the body, sending any failure to stderr instead of
 * throwing.
 */
package com.calnelor.utils;

import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.TextPage;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebClientOptions;

public class HtmlUnit2ProxyUpdater {

    public static void main(String[] args) {
        WebClient webClient = createWebClient("203.0.113.10", 17513);
        System.out.println(webClient);
        // 修改为另一个代理 IP 和端口
        webClient.close();
        webClient = createWebClient("203.0.113.11", 14495);
        System.out.println(webClient);
        webClient.close();

    }

    // 创建 WebClient 并设置代理
    private static WebClient createWebClient(String proxyHost, int proxyPort) {
        // 创建 HtmlUnit 的 WebClient 对象
        WebClient webClient = WebClientUtil.getWebClient("", false);

        // 设置代理配置
        WebClientOptions options = webClient.getOptions();
        // Sets this client's proxy to the given host and port, in place of whatever proxy settings
        // the client had before.
        options.setProxyConfig(new ProxyConfig(proxyHost, proxyPort));

        // 返回创建的 WebClient 对象
        return webClient;
    }

    // 测试代理 IP 是否生效
    private static void testProxy(WebClient webClient, String message) {
        try {
            // 发送请求到 HTTP echo 服务
            TextPage page = webClient.getPage("https://httpbin.org/ip");
            // The echo service returns the caller's address as the server sees it, so the printed
            // body shows which IP the proxy exposes.
            System.out.println(message + " | 当前代理 IP: " + page.getWebResponse().getContentAsString());
        } catch (Exception e) {
            // Only the exception message is printed; the error goes no further.
            System.err.println("请求失败: " + e.getMessage());
        }
    }
}
