/*
 * Checks that CollectZipUtils.unzip extracts entries under the target directory, including entries
 * in nested directories. Also checks that it throws IOException for an entry whose path leads
 * outside the target, without writing that file. Zips are built in a JUnit temporary directory by
 * a helper that gives each entry the text "content of" plus its name.
 */
package com.calnelor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CollectZipUtilsTest {

    @TempDir
    Path dir;

    /**
     * Writes a zip with one entry per name; each entry's content names the entry, so every
     * extracted file can be matched to its source.
     */
    private Path zip(String name, String... entries) throws IOException {
        Path zip = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
            for (String entry : entries) {
                zos.putNextEntry(new ZipEntry(entry));
                zos.write(("content of " + entry).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void entriesAreExtractedAndOneEscapingTheTargetIsRefused() throws IOException {
        Path target = dir.resolve("out");
        // The nested entry needs its directories created on the way down.
        CollectZipUtils.unzip(zip("good.zip", "report.csv", "2024/01/detail.csv").toString(), target.toString());
        assertEquals("content of report.csv", Files.readString(target.resolve("report.csv")));
        assertEquals("content of 2024/01/detail.csv", Files.readString(target.resolve("2024/01/detail.csv")));

        // The leading .. resolves to out2, a sibling of the target, so this entry would land
        // outside the target.
        Path evil = zip("evil.zip", "../out2/evil.csv");
        assertThrows(IOException.class, () -> CollectZipUtils.unzip(evil.toString(), target.toString()));
        // Nothing was written outside the target, not even before the exception.
        assertFalse(Files.exists(dir.resolve("out2/evil.csv")));
    }
}
