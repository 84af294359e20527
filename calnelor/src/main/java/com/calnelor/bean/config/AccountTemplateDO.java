/*
 * Holds one account's collection settings as a mutable bean: credentials, site and mail, FTP, SFTP
 * and proxy endpoints, a validity date range, file and order options, and integer feature flags.
 * Most members are plain getter and setter pairs. A few normalize values: setDragTime clamps and
 * scales the period and getDragTime adds a floor, setMobilePhone drops numbers that fail a size
 * and length test, and getWebClientExpireTime caps and defaults its value on read. The validation
 * annotations mark required fields and ranges but take effect only when a Bean Validation
 * validator checks the object, since the setters assign whatever they receive.
 */
package com.calnelor.bean.config;

import com.calnelor.bean.enums.IntConstant;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.hibernate.validator.constraints.URL;

/**
 * Every field belongs to the instance and nothing is static. Only dcsStartDate and retryTimes get
 * non-null initial values; the int fields start at 0 and every other field starts at null.
 */
public class AccountTemplateDO {
    // 任务标识
    private String accountId;
    // 商超账号标识
    private String marketAccountId;
    // 项目
    @NotEmpty(message = "不能为空")
    private String project;
    // 零售商
    @NotEmpty
    private String retail;
    @NotEmpty
    @URL
    private String siteUrl;
    // 账户名
    @NotEmpty
    private String accountName;
    // 账户密码
    @NotEmpty
    private String accountPassword;
    // 模板名
    private String template;
    // 供应商编码
    private String supplierCode;
    // 拉取有效期开始日期
    @NotNull
    private Date dragValidityDateStart;
    // 拉取有效期结束日期
    @NotNull
    private Date dragValidityDateEnd;
    // 优先级
    private int priorityLevel;
    // 拉取周期
    private int dragTime;
    // 使用状态（0：无效 1：有效）
    @Range(min = 0, max = 1)
    private int dataStatus;
    // 备注
    private String remarks;
    // 单据类型
    private String billsType;
    // 零售商标识
    private String retailKey;
    // 项目标识
    private String projectKey;
    // 省、区域
    private String area;
    // 文件后缀名
    @NotEmpty(message = "不能为空")
    private String fileSuffix;
    // 店号
    private String storeCode;
    // 默认日期
    @NotEmpty(message = "不能为空")
    private String defaultDate;
    //端口
    private String port;
    // 邮件地址
    private String mailAddress;
    // 邮件关键字
    private String mailKeyword;
    private String ftpIp;
    // ftp目标路径
    private String ftpTargetPath;
    //ftp保存地址
    private String ftpSavePath;
    //ftp备份地址
    private String ftpBackPath;
    // sftp地址
    private String sftpHost;
    // sftp端口
    private String sftpPort;
    // sftp用户名
    private String sftpUserName;
    // sftp密码
    private String sftpPassword;
    // 代理服务器ip
    private String proxyIp;
    // 代理服务器端口
    private String proxyPort;
    //邮件发送人
    private List<String> mailSends;

    /**
     * The list and map accessors pass the instance through as is, so a caller that edits a
     * returned list or map also edits this object's state.
     */
    private List<String> mailReceive;

    // 是否打印 true打印
    private Boolean printStatus;
    // 本地路径
    private String localPath;
    // 源文件路径
    private String originPath;
    // 重试次数
    private Integer retryTimes = 3;
    //传递方式
    private String type;
    private Map<String, String> postParam;
    private Map<String, String> headParam;
    private String orderType;
    //订单状态
    private String orderStatus;
    //订单编号
    private String orderNo;
    private String businessFormat;
    private Map<Object, Object> otherConfig;
    private String enterpriseId;
    private String poPrintStatus;

    private Integer repeatFile;

    public Integer getRepeatFile() {
        return repeatFile;
    }

    public void setRepeatFile(Integer repeatFile) {
        this.repeatFile = repeatFile;
    }

    /**
     * columns, times and items are declared further down the class; Java lets an accessor use a
     * field declared after it.
     */
    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    private String clubs;

    public String getClubs() {
        return clubs;
    }

    public void setClubs(String clubs) {
        this.clubs = clubs;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    private String times;

    private String columns;

    private String items;

    private Integer sliceCount;
    // 上级标识
    private String parentCode;
    //是否生成批次号 1-生成 0-不生成
    private Integer isGenerateBatch;

    public Integer getExcelSleep() {
        return excelSleep;
    }

    public void setExcelSleep(Integer excelSleep) {
        this.excelSleep = excelSleep;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getMarketAccountId() {
        return marketAccountId;
    }

    public void setMarketAccountId(String marketAccountId) {
        this.marketAccountId = marketAccountId;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public Integer getIsGenerateBatch() {
        return isGenerateBatch;
    }

    public void setIsGenerateBatch(Integer isGenerateBatch) {
        this.isGenerateBatch = isGenerateBatch;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }

    // 抓取异常警告
    private String warnMessage;

    public Integer getSliceCount() {
        return sliceCount;
    }

    public void setSliceCount(Integer sliceCount) {
        this.sliceCount = sliceCount;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    private Integer excelSleep;

    /**
     * Applies a floor of IntConstant.THREE_HUNDRED on every read without changing the field, so an
     * unset field (0) or a small or negative stored value reads back as the floor. The stored
     * value is already multiplied in setDragTime, so passing this result back into the setter
     * scales it a second time, which the upper clamp there then limits.
     */
    public int getDragTime() {
        return Math.max(dragTime, IntConstant.THREE_HUNDRED);
    }

    /**
     * Normalizes the caller's period before storing it: values above IntConstant.THIRTY are
     * capped, a value equal to IntConstant.ONE is raised to IntConstant.FIVE, and the result is
     * multiplied by IntConstant.SIXTY. Zero and negative values pass both checks and are stored
     * scaled, which leaves getDragTime's floor to catch them. If the constants hold the values
     * their names read, 45 stores 1800, 1 stores 300, 10 stores 600, and 0 stores 0 but reads back
     * as 300.
     */
    public void setDragTime(int dragTime) {
        // The cap runs before the multiplication, so large positive inputs are bounded before they
        // are scaled.
        if (dragTime > IntConstant.THIRTY) {
            dragTime = IntConstant.THIRTY;
        }
        // Only the exact value IntConstant.ONE is raised; other small positive values are kept as
        // given.
        if (dragTime == IntConstant.ONE) {
            dragTime = IntConstant.FIVE;
        }
        // The field holds the product, so the field and getDragTime both work in the scaled unit,
        // not the unit the caller passed in.
        this.dragTime = dragTime * IntConstant.SIXTY;
    }

    private Map<Object, Object> siteMap;

    /**
     * Evaluated once per instance at construction, using LocalDateTime.now() in the JVM's default
     * time zone. Each template therefore carries the moment it was created, to millisecond
     * precision, until setDcsStartDate overwrites it.
     */
    private String dcsStartDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
    // 抓取时是否使用IP代理
    private Integer ipProxy;
    //是否不发mq(1-不发,0-要发)
    private Integer isNotSendMQ;
    //是否启用批量重命名(1-是 0-否)
    private Integer isBatchRename;
    //是否使用登录缓存
    private Integer isNeedLoginCache;
    //登录缓存有效时长，最大为120
    private Integer webClientExpireTime;
    //等待超时时间
    private Integer requestTimeOutConfig;
    //短信手机号，仅保留11位号码
    private Long mobilePhone;

    public Long getMobilePhone() {
        return mobilePhone;
    }

    /**
     * Keeps the number only when it is non-null, greater than IntConstant.FIVE_THOUSAND times
     * IntConstant.HUNDRED, and exactly IntConstant.ELEVEN decimal characters long. Every other
     * input, null included, sets the field to null, so a bad value also erases any number stored
     * earlier. With the constants at their named values, an eleven-digit number is kept, while a
     * ten-digit or a negative number is stored as null.
     */
    public void setMobilePhone(Long mobilePhone) {
        // The numeric check runs first, so negatives never reach the length test; a minus sign
        // followed by ten digits is eleven characters and would otherwise pass it.
        if (mobilePhone != null && mobilePhone > IntConstant.FIVE_THOUSAND * IntConstant.HUNDRED) {
            String phone = String.valueOf(mobilePhone);
            if (phone.length() == IntConstant.ELEVEN) {
                this.mobilePhone = mobilePhone;
                return;
            }
        }
        this.mobilePhone = null;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getRetail() {
        return retail;
    }

    public void setRetail(String retail) {
        this.retail = retail;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public void setAccountPassword(String accountPassword) {
        this.accountPassword = accountPassword;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getSupplierCode() {
        return supplierCode;
    }

    public void setSupplierCode(String supplierCode) {
        this.supplierCode = supplierCode;
    }

    /**
     * Returns the stored Date object itself, not a copy, so calling setTime on the result changes
     * this template's start date; the end date accessor behaves the same way.
     */
    public Date getDragValidityDateStart() {
        return dragValidityDateStart;
    }

    public void setDragValidityDateStart(Date dragValidityDateStart) {
        this.dragValidityDateStart = dragValidityDateStart;
    }

    public Date getDragValidityDateEnd() {
        return dragValidityDateEnd;
    }

    public void setDragValidityDateEnd(Date dragValidityDateEnd) {
        this.dragValidityDateEnd = dragValidityDateEnd;
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    public void setPriorityLevel(int priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    public int getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(int dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }


    public String getBillsType() {
        return billsType;
    }

    public void setBillsType(String billsType) {
        this.billsType = billsType;
    }

    public String getRetailKey() {
        return retailKey;
    }

    public void setRetailKey(String retailKey) {
        this.retailKey = retailKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public String getDefaultDate() {
        return defaultDate;
    }

    public void setDefaultDate(String defaultDate) {
        this.defaultDate = defaultDate;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getMailKeyword() {
        return mailKeyword;
    }

    public void setMailKeyword(String mailKeyword) {
        this.mailKeyword = mailKeyword;
    }

    public Boolean getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(Boolean printStatus) {
        this.printStatus = printStatus;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getOriginPath() {
        return originPath;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }

    /**
     * Starts at 3 from the field initializer, but the setter accepts null, so a caller that
     * unboxes this value must handle null after setRetryTimes(null).
     */
    public Integer getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(Integer retryTimes) {
        this.retryTimes = retryTimes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getPostParam() {
        return postParam;
    }

    public void setPostParam(Map<String, String> postParam) {
        this.postParam = postParam;
    }

    public Map<String, String> getHeadParam() {
        return headParam;
    }

    public void setHeadParam(Map<String, String> headParam) {
        this.headParam = headParam;
    }

    public String getBusinessFormat() {
        return businessFormat;
    }

    public void setBusinessFormat(String businessFormat) {
        this.businessFormat = businessFormat;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getFtpIp() {
        return ftpIp;
    }

    public void setFtpIp(String ftpIp) {
        this.ftpIp = ftpIp;
    }

    public String getFtpTargetPath() {
        return ftpTargetPath;
    }

    public void setFtpTargetPath(String ftpTargetPath) {
        this.ftpTargetPath = ftpTargetPath;
    }

    public String getFtpSavePath() {
        return ftpSavePath;
    }

    public void setFtpSavePath(String ftpSavePath) {
        this.ftpSavePath = ftpSavePath;
    }

    public String getFtpBackPath() {
        return ftpBackPath;
    }

    public void setFtpBackPath(String ftpBackPath) {
        this.ftpBackPath = ftpBackPath;
    }

    public Map<Object, Object> getOtherConfig() {
        return otherConfig;
    }

    public void setOtherConfig(Map<Object, Object> otherConfig) {
        this.otherConfig = otherConfig;
    }

    public String getPoPrintStatus() {
        return poPrintStatus;
    }

    public void setPoPrintStatus(String poPrintStatus) {
        this.poPrintStatus = poPrintStatus;
    }


    public List<String> getMailSends() {
        return mailSends;
    }

    public void setMailSends(List<String> mailSends) {
        this.mailSends = mailSends;
    }

    public List<String> getMailReceive() {
        return mailReceive;
    }

    public void setMailReceive(List<String> mailReceive) {
        this.mailReceive = mailReceive;
    }

    public String getSftpHost() {
        return sftpHost;
    }

    public void setSftpHost(String sftpHost) {
        this.sftpHost = sftpHost;
    }

    public String getSftpPort() {
        return sftpPort;
    }

    public void setSftpPort(String sftpPort) {
        this.sftpPort = sftpPort;
    }

    public String getSftpUserName() {
        return sftpUserName;
    }

    public void setSftpUserName(String sftpUserName) {
        this.sftpUserName = sftpUserName;
    }

    public String getSftpPassword() {
        return sftpPassword;
    }

    public void setSftpPassword(String sftpPassword) {
        this.sftpPassword = sftpPassword;
    }

    public Map<Object, Object> getSiteMap() {
        return siteMap;
    }

    public void setSiteMap(Map<Object, Object> siteMap) {
        this.siteMap = siteMap;
    }

    public String getDcsStartDate() {
        return dcsStartDate;
    }

    public void setDcsStartDate(String dcsStartDate) {
        this.dcsStartDate = dcsStartDate;
    }

    public Integer getIpProxy() {
        return ipProxy;
    }

    public void setIpProxy(Integer ipProxy) {
        this.ipProxy = ipProxy;
    }

    public Integer getIsNotSendMQ() {
        return isNotSendMQ;
    }

    public void setIsNotSendMQ(Integer isNotSendMQ) {
        this.isNotSendMQ = isNotSendMQ;
    }

    public Integer getIsBatchRename() {
        return isBatchRename;
    }

    public void setIsBatchRename(Integer isBatchRename) {
        this.isBatchRename = isBatchRename;
    }

    /**
     * True only when the flag is non-null and equal to IntConstant.ONE. A null flag short-circuits
     * to false, and any other value, such as 0 or 2, is also false.
     */
    public boolean isBatchRenameEnable() {
        return isBatchRename != null && isBatchRename == IntConstant.ONE;
    }

    public Integer getIsNeedLoginCache() {
        return isNeedLoginCache;
    }

    public void setIsNeedLoginCache(Integer isNeedLoginCache) {
        this.isNeedLoginCache = isNeedLoginCache;
    }

    /**
     * Normalizes on read and writes the result back into the field, so a call to this getter
     * changes the object's state: null or any value above IntConstant.HUNDRED_TWENTY becomes
     * HUNDRED_TWENTY. Values at or below the cap, including zero and negatives, are returned
     * unchanged. The setter stores whatever it is given until the next read.
     */
    public Integer getWebClientExpireTime() {
        if (webClientExpireTime == null || webClientExpireTime > IntConstant.HUNDRED_TWENTY) {
            webClientExpireTime = IntConstant.HUNDRED_TWENTY;
        }
        return webClientExpireTime;
    }

    public void setWebClientExpireTime(Integer webClientExpireTime) {
        this.webClientExpireTime = webClientExpireTime;
    }

    /**
     * Returned exactly as stored, with no cap or default unlike getWebClientExpireTime, so the
     * result can be null.
     */
    public Integer getRequestTimeOutConfig() {
        return requestTimeOutConfig;
    }

    public void setRequestTimeOutConfig(Integer requestTimeOutConfig) {
        this.requestTimeOutConfig = requestTimeOutConfig;
    }
}
