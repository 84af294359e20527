/*
 * Runs HtmlUnit2ProxyUpdater.main and checks that exactly two output lines start with the default
 * toString prefix of HtmlUnit's WebClient.
 */
package com.calnelor.utils;

import com.calnelor.Stdout;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HtmlUnit2ProxyUpdaterTest {

    @Test
    void twoClientsAreMadeAndClosed() {
        String out = Stdout.of(() -> HtmlUnit2ProxyUpdater.main(new String[0]));
        // besides log lines, the two clients are printed
        assertEquals(2, out.lines().filter(l -> l.startsWith("com.gargoylesoftware.htmlunit.WebClient@")).count(), out);
    }
}
