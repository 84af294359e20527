/*
 * Picks one proxy at random from the inherited proxyList on each call.
 */
package com.calnelor.core.proxy.strategy;

import com.xuxueli.crawler.proxy.ProxyMaker;

import java.net.Proxy;
import java.util.Random;

/**
 * 随机代理
 *
 */
public class RandomProxyMaker extends ProxyMaker {

    private Random random = new Random();

    @Override
    public Proxy make() {
        // With no proxies configured, null is returned.
        if(proxyList == null || proxyList.size() == 0){
            return null;
        }
        if(proxyList.size() == 1){
            return proxyList.get(0);
        }
        // nextInt(size) gives an index from 0 to size-1. For example, with 3 proxies it gives 0, 1
        // or 2.
        return proxyList.get(random.nextInt(proxyList.size()));
    }
}
