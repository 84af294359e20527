/*
 * Runs one scheduled collection job for a single account. It parses the job parameter as JSON,
 * loads the account, takes a distributed lock, logs in through the subclass's login class and lets
 * the subclass collect files. It then uploads each existing file to OSS and queues a resolve task
 * for it. Subclasses supply getLoginSys and doCollect and must carry a DcsJobHandler annotation,
 * whose bill type and version tag the account and the queued tasks. The proxy, the driver and the
 * lock are released in a finally block on every exit from the locked section.
 */
package com.calnelor.service.handler;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.account.AbstractRpaLoginSys;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.bean.JobBillTypeBean;
import com.calnelor.core.annotation.DcsJobHandler;
import com.calnelor.core.notice.ExceptionDdNoticer;
import com.calnelor.core.resolve.ResolveTask;
import com.calnelor.core.resolve.TaskProducer;
import com.calnelor.lock.redisson.RedissonLock;
import com.calnelor.service.account.AccountService;
import com.calnelor.service.oss.OssService;
import com.calnelor.utils.FileUtil;
import com.calnelor.utils.RedisUtil;
import com.calnelor.utils.selenium.ChromeDriverProxy;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.lightbody.bmp.BrowserMobProxy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDcsRpaHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(BaseDcsRpaHandler.class);

    @Resource
    private AccountService accountService;
    @Resource
    private OssService ossService;
    @Resource
    private TaskProducer taskProducer;
    @Resource
    private RedissonLock redissonLock;

    /**
     * Returns FAIL for a blank parameter, a missing or unknown account, a failed login or any
     * exception during collection. Returns SUCCESS after the uploads, and also when the lock is
     * not taken, because that branch only logs.
     */
    @Override
    public ReturnT<String> execute(String param) throws Exception {
        String paramStr = param.trim();
        if (paramStr.isEmpty()) {
            XxlJobLogger.log("供应商(客户)平台简称（任务参数）不能为空");
            return FAIL;
        }
        AccountTemplateDO account;
        try {
            JSONObject json = JSON.parseObject(paramStr);
            String accountId = json.getString("accountId");
            if (StringUtils.isBlank(accountId)) {
                throw new RuntimeException("accountId为空");
            }
            // Every other JSON field goes to queryAccount alongside the id, so accountId is
            // removed first; {"accountId":"a1","x":1} queries a1 with {"x":1}.
            json.remove("accountId");
            account = accountService.queryAccount(accountId, json);
            if (account == null) {
                XxlJobLogger.log("未获取到指定账号");
                ExceptionDdNoticer.loggerError(log, "未获取到指定账号 账号编号: {}", accountId);
                return FAIL;
            }
        } catch (Exception ex) {
            // Both JSON parse errors and lookup errors land here and end the job with FAIL.
            XxlJobLogger.log("获取账号异常 " + ex.getMessage());
            ExceptionDdNoticer.loggerError(log, "获取账号异常 任务参数: {}, {}", paramStr, ex.getMessage());
            return FAIL;
        }

        // This runs outside the try below, so a missing annotation throws out of execute instead
        // of returning FAIL.
        final DcsJobHandler dcsJobHandler = getDcsJobHandler();
        // The bill type is set before the account is passed to the key, login and collection
        // calls.
        account.setBillsType(dcsJobHandler.billType().getKey());
        JobBillTypeBean jobBillType = new JobBillTypeBean(dcsJobHandler.billType(), dcsJobHandler.version());
        // These are declared before the try so the finally block can release whatever was
        // acquired; lock stays false unless the lock call returns true.
        boolean lock = false;
        String key = null;
        ChromeDriverProxy driver = null;
        BrowserMobProxy browserMobProxy =null;
        try {
            int dragTime = account.getDragTime();
            key = RedisUtil.getKey(account);
            // dragTime is passed as the lock time, which the log line reports in seconds.
            lock = redissonLock.lock(key, dragTime);
            XxlJobLogger.log("采集登录加锁，RedissonKey={}, Status={}, lockTime={}/S.", key, lock, dragTime);
            if(lock) {
                Map<String, String> contextMap = Maps.newHashMap();
                driver = getLoginSys().login(account, browserMobProxy);
                // A null driver and one that reports a login failure are handled the same way; the
                // finally block still quits a non-null driver and releases the lock.
                if(driver == null || driver.isLoginFailure()) {
                    XxlJobLogger.log("登录失败！");
                    ExceptionDdNoticer.loggerError(log, "登录失败 账号: {}", account.getAccountName());
                    return FAIL;
                }
                XxlJobLogger.log("开始采集");
                // A new map is created for each run, so no context carries over between
                // executions.
                List<String> filePathList = this.doCollect(driver, account, contextMap);
                // Renaming happens only after collection returns; if collection throws, the catch
                // deletes the files under the same setting instead.
                if (account.isBatchRenameEnable()) {
                    FileUtil.renFile(account);
                }
                XxlJobLogger.log("采集完毕 文件数：" + filePathList.size());
                if (CollectionUtils.isNotEmpty(filePathList)) {
                    for (String filePath : filePathList) {
                        // Blank paths and paths with no file on disk are skipped without a log
                        // entry, so fewer files may be uploaded than the logged count.
                        if (StringUtils.isBlank(filePath)) {
                            continue;
                        }
                        File f = new File(filePath);
                        if (f.exists()) {
                            String url = ossService.uploadRawFile(filePath, account);
                            // Each task carries both the local path and the OSS URL, plus the
                            // annotation's bill type and version.
                            ResolveTask resolveTask = new ResolveTask(account, jobBillType, filePath, url);
                            taskProducer.addTask(resolveTask);
                        }
                    }
                }
                XxlJobLogger.log("上传采集文件到OSS完毕");
            }else{
                XxlJobLogger.log("未获取到锁");
                ExceptionDdNoticer.loggerError(log, "采集任务未获取到锁 账号: {}, 单据类型: {}", account.getAccountName(), dcsJobHandler.billType());
            }
        } catch (Exception e) {
            // Any exception from locking, login, collection, upload or queuing ends here with
            // FAIL; tasks queued before the failure are not withdrawn.
            log.error("采集或解析异常 {} {} {}", paramStr, dcsJobHandler.billType(), e.getMessage(), e);
            XxlJobLogger.log("采集或解析失败：" + e.getMessage());
            if (account.isBatchRenameEnable()) {
                FileUtil.deleteFile(account);
            }
            ExceptionDdNoticer.loggerError(log, "采集或解析异常 账号: {}, 单据类型: {}, {}", account.getAccountName(), dcsJobHandler.billType(), e.getMessage());
            return FAIL;
        }finally {
            // Cleanup runs proxy, then driver, then lock, so the lock is held until the browser
            // session has been quit.
            if (browserMobProxy != null){
                browserMobProxy.stop();
            }
            if (driver != null){
                driver.quit();
            }
            if(lock) {
                redissonLock.release(key);
                XxlJobLogger.log("锁已释放");
            }
        }
        return SUCCESS;
    }

    private DcsJobHandler getDcsJobHandler() {
        // getAnnotation reads the runtime class, so the annotation needs runtime retention and
        // must sit on the concrete subclass or be inherited.
        DcsJobHandler dcsJobHandler = this.getClass().getAnnotation(DcsJobHandler.class);
        if (dcsJobHandler == null) {
            throw new RuntimeException("未找到DcsJobHandler注解");
        }
        return dcsJobHandler;
    }

    /* 设置登录类，若有验证码, 需实现识别 */
    protected abstract AbstractRpaLoginSys getLoginSys();

    /* 实现采集逻辑 */
    protected abstract List<String> doCollect(WebDriver driver, AccountTemplateDO account, Map<String, String> contextMap) throws Exception;

    /**
     * execute never calls this; overriding it affects only subclass code that reads it.
     */
    protected String getCharset() {
        return "utf-8";
    }

}
