/*
 * An example ORDER collection job. getLoginSys provides the login step, DemoRpaLoginSys. doCollect
 * receives the logged-in driver and saves its current page source as one HTML file under the
 * account's local path. It returns that file's final path.
 */
package com.calnelor.example;

import com.calnelor.account.AbstractRpaLoginSys;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.bean.config.FileSuffixConfig;
import com.calnelor.bean.enums.BillTypeEnum;
import com.calnelor.core.annotation.DcsJobHandler;
import com.calnelor.service.handler.BaseDcsRpaHandler;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;

/**
 * 示例: 登录演示门户, 保存登录后的订单页
 */
@DcsJobHandler(billType = BillTypeEnum.ORDER)
public class DemoRpaJobHandler extends BaseDcsRpaHandler {

    @Override
    protected AbstractRpaLoginSys getLoginSys() {
        return new DemoRpaLoginSys();
    }

    @Override
    protected List<String> doCollect(WebDriver driver, AccountTemplateDO account, Map<String, String> contextMap) throws Exception {
        // The millisecond stamp keeps names apart between runs. Account "demo" gives "demo-"
        // followed by 17 digits, then the HTML suffix.
        String name = account.getAccountName() + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"))
                + FileSuffixConfig.HTML_FILE_SUFFIX;
        File file = new File(account.getLocalPath(), name);
        // 批量重命名时先写暂存文件, 采集完毕后统一改为最终文件名
        String writePath = account.isBatchRenameEnable() ? file.getPath() + FileSuffixConfig.TEMP_FILE_SUFFIX : file.getPath();
        // Creates the local path and its parents, because the account's folder may not exist yet.
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(new File(writePath).toPath(), driver.getPageSource().getBytes(StandardCharsets.UTF_8));
        XxlJobLogger.log("订单页已保存 {}", writePath);
        // Returns the final name even when the bytes went to the staged file, so the list names
        // the file as it will be after the rename.
        return List.of(file.getPath());
    }
}
