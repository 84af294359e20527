package com.calnelor.example;

import com.calnelor.utils.HtmlUnit2ProxyUpdater;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

/**
 * The proxy code on the service's classpath (the libraries of dcs-example.jar): it needs the HtmlUnit it calls.
 */
class ServiceHtmlUnitTest {

    @Test
    void clientsWithAProxyAreMadeOnTheServiceClasspath() {
        // A missing HtmlUnit class surfaces as a thrown error, which assertDoesNotThrow reports as
        // a failure.
        assertDoesNotThrow(() -> HtmlUnit2ProxyUpdater.main(new String[0]));
    }
}
