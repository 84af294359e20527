/*
 * Hands out proxies from the inherited proxyList in rotation, driven by a shared atomic counter.
 */
package com.calnelor.core.proxy.strategy;

import com.xuxueli.crawler.proxy.ProxyMaker;

import java.net.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 轮询代理
 *
 */
public class RoundProxyMaker extends ProxyMaker {

    /**
     * Starts at 0 and is incremented before use. The first pick therefore uses index 1, not 0.
     */
    private AtomicInteger count = new AtomicInteger(0);

    @Override
    public Proxy make() {
        if(proxyList == null || proxyList.size() == 0){
            return null;
        }
        if(proxyList.size() == 1){
            return proxyList.get(0);
        }
        int countVal = count.incrementAndGet();
        // Above 100000 the counter restarts at 0, which picks index 0. With 3 proxies, values
        // 99999 and 100000 give indexes 0 and 1, then the reset gives 0.
        if(countVal > 100000){
            countVal = 0;
            count.set(countVal);
        }
        return proxyList.get(countVal % proxyList.size());
    }
}
