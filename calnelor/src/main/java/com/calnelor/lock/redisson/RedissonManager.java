/*
 * Creates one single-server Redisson client from dcs.redis.address when the bean is built and
 * shuts it down when the context closes. RedissonLock and TaskProducer reach Redis through it.
 */
package com.calnelor.lock.redisson;

import javax.annotation.PreDestroy;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The Redisson client, made from the Redis address setting.
 */
@Component
public class RedissonManager {

    private final RedissonClient redisson;

    public RedissonManager(@Value("${dcs.redis.address}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        this.redisson = Redisson.create(config);
    }

    public RedissonClient getRedisson() {
        return redisson;
    }

    @PreDestroy
    public void shutdown() {
        redisson.shutdown();
    }
}
