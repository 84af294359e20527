/*
 * Base of a chain of proxy sources. Each handler holds a RedissonLock for Redis access and a link
 * to the next handler. Subclasses try their own source in doHandler and delegate onward on
 * failure, while setProxyConfig fetches and caches. Builder links handlers in the order they are
 * added and returns the first, so doHandler on that result tries them front to back.
 */
package com.calnelor.utils.proxy;

import com.gargoylesoftware.htmlunit.WebClient;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.utils.FileUtil;

import java.util.Map;

public abstract class AbstractProxyConfigHandler {

    /**
     * Redis key names shared by the subclasses; they are package-private instance constants, not
     * static.
     */
    final String VALIDTOTAL_KEY = "job:ipproxy:valid_total";//有效代理IP个数
    final String REQUESTTOTAL_KEY = "job:ipproxy:request_total";//请求代理IP总次数
    final String PROXYCONFIGMAP_KEY = "job:ipproxy:map_cache";//代理IP缓存
    final String CONCURRENCY_KEY = "job:ipproxy:concurrency";//获取防封号锁计数器
    final String VALIDTOTAL_KEY_KUAI = "job:ipproxy:valid_total_kuai";//【快】有效代理IP个数
    final String REQUESTTOTAL_KEY_KUAI = "job:ipproxy:request_total_kuai";//【快】请求代理IP总次数
    final String CONCURRENCY_KEY_KUAI = "job:ipproxy:concurrency_kuai";//【快】获取防封号锁计数器

    /**
     * Null on the last handler, which is where each doHandler stops and returns null.
     */
    protected AbstractProxyConfigHandler next;

    public void next(AbstractProxyConfigHandler next) {
        this.next = next;
    }

    protected RedissonLock redissonLock;

    public AbstractProxyConfigHandler(RedissonLock redissonLock) {
        this.redissonLock = redissonLock;
    }

    public abstract Map<String, String> doHandler(WebClient webClient);

    public abstract Map<String, Map<String, String>> setProxyConfig(WebClient webClient) throws Exception;

    public void saveFileLog(String appendLogPattern, Object... appendLogArguments) {
        // Files each line under the "/ipproxy/" log path, filling "{}" placeholders from the
        // arguments.
        FileUtil.saveFileLog("/ipproxy/", appendLogPattern, appendLogArguments);
    }

    /**
     * 代理IP有效性检查
     */
    public boolean validateProxy(String host, String port) {
        return ProxyIpFactory.validateProxy(host, port);
    }

    public static class Builder {
        private AbstractProxyConfigHandler head;
        private AbstractProxyConfigHandler tail;

        public Builder addHandler(AbstractProxyConfigHandler handler) {
            // The first handler added becomes both head and tail; each later one is linked after
            // the current tail.
            if (this.head == null) {
                this.head = this.tail = handler;
                return this;
            }
            this.tail.next(handler);
            this.tail = handler;
            return this;
        }

        public AbstractProxyConfigHandler build() {
            // Null if addHandler was never called.
            return this.head;
        }
    }
}
