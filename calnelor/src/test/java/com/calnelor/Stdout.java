/*
 * Runs code with System.out swapped for an in-memory stream and returns what it printed, restoring
 * the original stream even if the code throws. The bytes are decoded with the platform charset.
 */
package com.calnelor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What a main method prints.
 */
public final class Stdout {

    private Stdout() {
    }

    public static String of(Runnable run) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }
}
