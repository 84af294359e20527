package com.calnelor;

import java.util.concurrent.CountDownLatch;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The DCS collection service: hosts the XXL-Job executor and its handlers.
 */
@SpringBootApplication
public class DcsApplication {

    /**
     * SpringApplication.run returns once the context has started; without the wait below, main
     * would return here.
     */
    public static void main(String[] args) throws InterruptedException {
        SpringApplication.run(DcsApplication.class, args);
        // The executor's server thread is a daemon: the main thread keeps the JVM alive.
        new CountDownLatch(1).await();
    }
}
