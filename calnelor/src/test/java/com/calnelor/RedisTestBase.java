/*
 * Base for Spring Boot tests that need the whole service context: it injects RedissonLock and
 * overrides settings so that no test reaches an outside host. One temp directory, made once per
 * JVM, serves as the file root and holds the job log, and the blank webhook means errors are only
 * logged.
 */
package com.calnelor;

import com.calnelor.lock.redisson.RedissonLock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The service's context against the real Redis on 127.0.0.1:6379; every proxy setting points at the loopback
 * doubles of {@link ProxyDoubles}, the provider addresses with no server behind them at dead ports.
 */
@SpringBootTest(classes = DcsApplication.class)
public abstract class RedisTestBase {

    protected static final Path ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory("dcs-redis-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    protected RedissonLock redissonLock;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // A fresh port keeps the executor's server from clashing with a port already bound on the
        // machine.
        registry.add("xxl.job.executor.port", RedisTestBase::freePort);
        registry.add("xxl.job.executor.logpath", () -> ROOT.resolve("joblog").toString());
        registry.add("dcs.file-root-path", ROOT::toString);
        registry.add("dcs.notice.dingtalk-webhook", () -> "");
        registry.add("dcs.ip-proxy.kuai", () -> ProxyDoubles.apiUrl("/kuai"));
        registry.add("dcs.ip-proxy.jg", () -> ProxyDoubles.apiUrl("/jg"));
        // Each remaining provider address is host:port at DEAD_PORT, so a connection through it is
        // refused.
        for (String name : new String[]{"chj", "kjw", "aliyun", "tencent-first", "tencent-second"}) {
            registry.add("dcs.ip-proxy." + name, () -> "127.0.0.1:" + ProxyDoubles.DEAD_PORT);
        }
    }

    protected static int freePort() {
        // Port 0 lets the OS pick a free port; closing the socket releases it so the caller can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
