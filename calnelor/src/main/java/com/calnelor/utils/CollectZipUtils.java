/*
 * Extracts every entry of a zip file into a destination directory, creating that directory and any
 * parent folders as needed. Each entry's canonical path must equal the destination or lie beneath
 * it; otherwise the method throws an IOException and stops, and entries already written stay on
 * disk.
 */
package com.calnelor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

public class CollectZipUtils {

    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // The canonical form resolves ".." and symbolic links, so the prefix test compares real
        // paths.
        String destDirPath = destDir.getCanonicalPath();

        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File entryDestination = new File(destDir, entry.getName());
                // 防止条目路径跳出目标目录
                String entryPath = entryDestination.getCanonicalPath();
                // Adding the separator keeps a sibling such as "/data/out2" from passing as inside
                // "/data/out".
                if (!entryPath.equals(destDirPath) && !entryPath.startsWith(destDirPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    // Parents are created for file entries because an archive need not list its
                    // directories; an existing file at the same path is overwritten.
                    entryDestination.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(entryDestination)) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
    }
}
