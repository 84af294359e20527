/*
 * Holds one parse job: the account that collected a file, the bill type and version of the job,
 * the file's local path and its OSS address. TaskProducer serialises it to JSON through its
 * getters, so each getter name becomes a key in the queued message.
 */
package com.calnelor.core.resolve;

import com.calnelor.bean.JobBillTypeBean;
import com.calnelor.bean.config.AccountTemplateDO;

/**
 * 解析任务: 一个已上传的采集文件
 */
public class ResolveTask {

    private AccountTemplateDO account;
    private JobBillTypeBean jobBillType;
    // 本地文件路径
    private String filePath;
    // OSS 地址
    private String url;

    public ResolveTask(AccountTemplateDO account, JobBillTypeBean jobBillType, String filePath, String url) {
        this.account = account;
        this.jobBillType = jobBillType;
        this.filePath = filePath;
        this.url = url;
    }

    public AccountTemplateDO getAccount() {
        return account;
    }

    public void setAccount(AccountTemplateDO account) {
        this.account = account;
    }

    public JobBillTypeBean getJobBillType() {
        return jobBillType;
    }

    public void setJobBillType(JobBillTypeBean jobBillType) {
        this.jobBillType = jobBillType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
