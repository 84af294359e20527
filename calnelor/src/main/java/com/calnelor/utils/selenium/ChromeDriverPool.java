/*
 * Lends out Chrome drivers from a shared static queue of idle ones, creating a new driver through
 * SeleniumUtils when none is idle. Callers take one with getDriver and return it with
 * releaseDriver, which keeps it for reuse or quits it when the queue is full. shutdown quits the
 * idle drivers, and setDynamicProxy uses a driver's DevTools session to reroute its requests
 * through a proxy prefix.
 */
package com.calnelor.utils.selenium;

import com.xxl.job.core.log.XxlJobLogger;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.v113.network.Network;
import org.openqa.selenium.devtools.v113.network.model.RequestPattern;

public class ChromeDriverPool {
    private static final int MAX_POOL_SIZE = 5;
    /**
     * The capacity limits only idle drivers held here, and getDriver creates a new one whenever
     * the queue is empty.
     */
    private static final BlockingQueue<ChromeDriverProxy> pool = new LinkedBlockingQueue<>(MAX_POOL_SIZE);

    public static ChromeDriverProxy getDriver() {
        // poll() returns at once instead of waiting, so an empty pool falls through to creating a
        // driver.
        ChromeDriverProxy driver = pool.poll();
        if (driver == null) {
            driver = createChromeDriver();
        }
        if (null != driver) {
            XxlJobLogger.log("ChromeDriverPool-getDriver:" + driver);
        }
        return driver;
    }

    public static void releaseDriver(ChromeDriverProxy driver) {
        // offer() itself refuses a driver once MAX_POOL_SIZE sit idle, also under concurrent
        // releases; a refused driver is quit.
        if (driver != null && !pool.offer(driver)) {
            driver.quit();
        }
        XxlJobLogger.log("ChromeDriverPool-size:" + pool.size());
    }

    public static void shutdown() {
        // Only idle drivers are quit here, since drivers that are checked out are not held in the
        // queue.
        for (ChromeDriverProxy driver : pool) {
            driver.quit();
        }
        pool.clear();
    }

    private static ChromeDriverProxy createChromeDriver() {
        return SeleniumUtils.createChromeDriver();
    }

    public static void setDynamicProxy(ChromeDriverProxy driver, String proxyServer) {
        DevTools devTools = driver.getDevTools();
        devTools.createSession();
        // The single "*" pattern matches every request URL, so all traffic reaches the listener
        // below.
        devTools.send(Network.setRequestInterception(Collections.singletonList(new RequestPattern(Optional.of("*"), Optional.empty(), Optional.empty()))));

        // Rewrite every intercepted request so it is routed through the proxy server
        devTools.addListener(Network.requestIntercepted(), interception -> {
            String url = interception.getRequest().getUrl();
            System.out.println("Intercepted request URL: " + url);

            // With proxy prefix P and request URL U the new URL is "P/U", with the original URL
            // kept whole after the slash.
            String proxiedUrl = proxyServer + "/" + url;
            devTools.send(Network.continueInterceptedRequest(
                    interception.getInterceptionId(),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.of(proxiedUrl),
                    Optional.empty(),
                    Optional.empty()
            ));
        });
    }
}
