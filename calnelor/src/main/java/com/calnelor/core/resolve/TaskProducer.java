/*
 * Pushes ResolveTask objects onto the Redis queue named by dcs.resolve.queue, using the Redisson
 * client held by RedissonLock.
 */
package com.calnelor.core.resolve;

import com.alibaba.fastjson2.JSON;
import com.calnelor.lock.redisson.RedissonLock;

import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 解析任务生产者: 任务以 JSON 放入 Redis 队列, 由解析端取走
 */
@Component
public class TaskProducer {

    private final RedissonLock redissonLock;
    private final String queueName;

    public TaskProducer(RedissonLock redissonLock, @Value("${dcs.resolve.queue}") String queueName) {
        this.redissonLock = redissonLock;
        this.queueName = queueName;
    }

    /**
     * StringCodec stores the JSON as plain text, so a consumer can read it without Redisson's
     * default codec.
     */
    public void addTask(ResolveTask task) {
        redissonLock.getRedissonManager().getRedisson()
                .<String>getQueue(queueName, StringCodec.INSTANCE).add(JSON.toJSONString(task));
    }
}
