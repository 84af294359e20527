package com.calnelor.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HtmlUnit2ProxyUpdaterTest {

    @Test
    void twoClientsAreMadeAndClosed() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            HtmlUnit2ProxyUpdater.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // besides log lines, the two clients are printed
        assertEquals(2, out.toString().lines().filter(l -> l.startsWith("com.gargoylesoftware.htmlunit.WebClient@")).count(),
                out.toString());
    }
}
