/*
 * Describes one produced file for a message, carrying the project, retail and account keys, bill
 * type, start and file-creation dates, and the file's location. getFilePathName builds the full
 * path from filePath and fileName and never reads the stored filePathName field.
 */
package com.calnelor.bean.config;

public class MessageDO {
    private String projectKey;
    private String retailKey;
    private String accountName;
    private String billsType;
    private String dcsStartDate;
    private String fileCreateDate;
    /**
     * Starts as an empty string, like fileName below, so getFilePathName can concatenate when only
     * one part has been set.
     */
    private String filePath = "";
    private String fileName = "";
    private String filePathName;
    private String remarks;


    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getRetailKey() {
        return retailKey;
    }

    public void setRetailKey(String retailKey) {
        this.retailKey = retailKey;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getBillsType() {
        return billsType;
    }

    public void setBillsType(String billsType) {
        this.billsType = billsType;
    }

    public String getDcsStartDate() {
        return dcsStartDate;
    }

    public void setDcsStartDate(String dcsStartDate) {
        this.dcsStartDate = dcsStartDate;
    }

    public String getFileCreateDate() {
        return fileCreateDate;
    }

    public void setFileCreateDate(String fileCreateDate) {
        this.fileCreateDate = fileCreateDate;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Joins the two parts with no separator, so filePath must end with one: "/data/out/" plus
     * "a.csv" gives "/data/out/a.csv". If either part has been set to null, String.concat throws a
     * NullPointerException.
     */
    public String getFilePathName() {
        return filePath.concat(fileName);
    }

    /**
     * The value stored here is never returned, because the getter derives its result from filePath
     * and fileName instead.
     */
    public void setFilePathName(String filePathName) {
        this.filePathName = filePathName;
    }
}
