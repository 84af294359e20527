/*
 * File helpers for the collection directories: appending timestamped log lines under the
 * configured root, and finishing or discarding the files a run staged under an account's local
 * path. Staged files are regular files anywhere below that path whose names end in
 * FileSuffixConfig.TEMP_FILE_SUFFIX. renFile strips the suffix and deleteFile removes them, and
 * both work from one list built by stagedFiles.
 */
package com.calnelor.utils;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.bean.config.FileSuffixConfig;
import com.calnelor.core.config.CommonConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static void createDir(String path) {
        // mkdirs creates missing parents; its false result, for a directory that exists or cannot
        // be made, is ignored.
        new File(path).mkdirs();
    }

    /**
     * 在 DCS_FILE_ROOT_PATH + dir 下按天追加一行带时间的日志, pattern 用 {} 占位
     */
    public static synchronized void saveFileLog(String dir, String pattern, Object... args) {
        String message = MessageFormatter.arrayFormat(pattern, args).getMessage();
        // Root and dir are joined as plain strings, so dir needs its own leading separator: root
        // /data/dcs and dir /login/a give /data/dcs/login/a.
        Path folder = Paths.get(CommonConfig.DCS_FILE_ROOT_PATH + dir);
        try {
            Files.createDirectories(folder);
            // There is one file per day, named by the ISO date (yyyy-MM-dd.log). synchronized
            // keeps appends from this JVM's threads whole, and a failed write is only logged as a
            // warning.
            Files.write(folder.resolve(LocalDate.now() + ".log"),
                    (LocalDateTime.now().format(LOG_TIME) + " " + message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.warn("文件日志写入失败 {}: {}", folder, e.getMessage());
        }
    }

    /**
     * 批量重命名: 去掉本地目录下暂存文件的临时后缀
     */
    public static void renFile(AccountTemplateDO account) throws IOException {
        for (Path staged : stagedFiles(account)) {
            String name = staged.getFileName().toString();
            Path target = staged.resolveSibling(StringUtils.removeEnd(name, FileSuffixConfig.TEMP_FILE_SUFFIX));
            // REPLACE_EXISTING lets a rerun overwrite a file already finished under the same name
            // instead of failing.
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 删除本地目录下的暂存文件
     */
    public static void deleteFile(AccountTemplateDO account) throws IOException {
        for (Path staged : stagedFiles(account)) {
            Files.deleteIfExists(staged);
        }
    }

    private static List<Path> stagedFiles(AccountTemplateDO account) throws IOException {
        if (StringUtils.isBlank(account.getLocalPath()) || !new File(account.getLocalPath()).isDirectory()) {
            return List.of();
        }
        // The walk is collected into a list inside try-with-resources, so the directory stream is
        // closed before callers move or delete entries.
        try (Stream<Path> files = Files.walk(Paths.get(account.getLocalPath()))) {
            return files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(FileSuffixConfig.TEMP_FILE_SUFFIX))
                    .collect(Collectors.toList());
        }
    }
}
