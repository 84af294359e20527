/*
 * Decides, per account, whether to log in fresh or to reuse a WebClient kept in LoginFileCache.
 * doLogin first validates the account with LoginCheckUtil. Accounts not flagged for caching go
 * straight to the subclass's login. Flagged accounts record the site protocol in contextMap, fetch
 * the cached client, apply a proxy if configured, and check it with verifyWebClient. On a miss or
 * a failed check, the client comes from LoginFileCache.login, which is given this instance.
 * Subclasses implement login and may override verifyWebClient.
 */
package com.calnelor.service;

import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.bean.enums.IntConstant;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.utils.HttpRequestUtil;
import com.calnelor.utils.LoginCheckUtil;
import com.calnelor.utils.cache.LoginFileCache;
import com.calnelor.utils.proxy.ProxyIpFactory;

import java.io.IOException;
import java.util.Map;

import javax.validation.Valid;

/**
 * 登录管理类，提供账号登录缓存及验证登录
 *
 */
public abstract class AbstractLoginSys {

    /**
     * 登录逻辑方法
     *
     * @param account
     * @return
     */
    public abstract WebClient login(@Valid AccountTemplateDO account, Map<String, String> contextMap) throws IOException;

    /**
     * 如果账号有登录缓存，尝试验证缓存，如缓存失效，执行登录操作
     *
     * @param account
     * @return
     */
    public WebClient doLogin(@Valid AccountTemplateDO account, Map<String, String> contextMap) throws IOException {
        //验证账户
        if (!checkLoginParam(account)) {
            // An invalid account yields null rather than an exception, so callers must handle a
            // null client.
            return null;
        }
        //不需要登录缓存
        if (this.noLoginCache(account)) {
            // noLoginCache is true unless isNeedLoginCache is 1, so only accounts with flag 1
            // reach the cache path below.
            XxlJobLogger.log("当前账户不使用登录缓存...");
            // On this path contextMap gets no protocolName entry.
            return login(account, contextMap);
        }
        // trim() is called directly, so siteUrl must be non-null by this point.
        String siteUrl = account.getSiteUrl().trim();
        String protocolName = HttpRequestUtil.getWebProtocol(siteUrl, "", "http://");
        // Stored before both verifyWebClient and loginSync run, so either one can read it from
        // contextMap.
        contextMap.put("protocolName", protocolName);
        //若缓存中存在，验证一下是否有效，反之重新获取登录
        WebClient webClient = getWebClientCache(account);
        // A cached client is given the proxy before verification, so the check goes through the
        // same proxy the caller will use.
        if (webClient != null) {
            //推入代理
            webClient = this.pushProxy(webClient, account);
            //验证登录缓存
            if (this.verifyWebClient(webClient, contextMap)) {
                return webClient;
            }
            XxlJobLogger.log("验证登录缓存失败,重新执行登录操作...");
            // The entry that just failed verification is removed before loginSync, so the cache
            // stops holding it.
            LoginFileCache.getInstance().delLoginCache(account);
            return loginSync(account, contextMap);
        } else {
            XxlJobLogger.log("登录缓存失效,执行登录操作...");
            return loginSync(account, contextMap);
        }
    }

    /**
     * 通过登录缓存执行登录
     *
     * @param account
     * @return
     */
    private WebClient loginSync(AccountTemplateDO account, Map<String, String> contextMap) throws IOException {
        // Serves both the cache-miss path and the failed-verification path. It passes this
        // instance, the account and contextMap to LoginFileCache.
        return LoginFileCache.getInstance().login(this, account, contextMap);
    }

    /**
     * 判断是否需要推送代理IP
     *
     * @param webClient
     * @param account
     * @return
     */
    public WebClient pushProxy(WebClient webClient, AccountTemplateDO account) {
        // A proxy is applied only when ipProxy equals IntConstant.ONE. A null or any other value
        // leaves the client's proxy settings untouched.
        if (account.getIpProxy() != null && account.getIpProxy() == IntConstant.ONE) {
            Map<String, String> proxyConfig = ProxyIpFactory.getIpProxy();
            // A null or empty config from ProxyIpFactory skips proxying without logging anything.
            if (proxyConfig != null && !proxyConfig.isEmpty()) {
                String proxyIp = proxyConfig.get("proxyIp");
                String proxyPort = proxyConfig.get("proxyPort");
                XxlJobLogger.log("登录使用代理IP【{}:{}】！", proxyIp, proxyPort);
                // Integer.parseInt throws NumberFormatException when proxyPort is missing or not
                // numeric.
                webClient.getOptions().setProxyConfig(new ProxyConfig(proxyIp, Integer.parseInt(proxyPort)));
            }
        }
        // Returns the same instance it received, changed in place.
        return webClient;
    }

    /**
     * 尝试登录前对登录参数进行规范验证
     *
     * @param account
     * @return
     */
    private boolean checkLoginParam(AccountTemplateDO account) {
        // All validation is delegated to LoginCheckUtil. A false result makes doLogin return null.
        return LoginCheckUtil.check(account);
    }

    /**
     * 判断当前账户是否不使用登录缓存
     *
     * @param account
     * @return
     */
    private boolean noLoginCache(AccountTemplateDO account) {
        if (account.getIsNeedLoginCache() != null && account.getIsNeedLoginCache() == IntConstant.ONE) {
            return false;
        }
        return true;
    }

    /**
     * 从缓存中获取 WebClient
     *
     * @param account
     * @return
     */
    private WebClient getWebClientCache(AccountTemplateDO account) {
        //从缓存中获取 WebClient
        return LoginFileCache.getInstance().get(account);
    }

    /**
     * 登录缓存写入方法
     *
     * @param account
     * @param webClient
     */
    private void putWebClientCache(AccountTemplateDO account, WebClient webClient) {
        LoginFileCache.getInstance().put(webClient, account);
    }

    /**
     * 验证登录
     *
     * @param webClient
     * @return
     */
    protected boolean verifyWebClient(WebClient webClient, Map<String, String> contextMap) {
        // The default rejects every cached client. Unless a subclass overrides this, each cached
        // login is deleted and redone.
        return false;
    }
}
