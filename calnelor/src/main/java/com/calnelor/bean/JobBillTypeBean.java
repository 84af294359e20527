/*
 * Mutable pair of a bill type and a version string that a collection job runs under; the
 * constructor sets both and the setters can replace either, with no checks on the values.
 */
package com.calnelor.bean;

import com.calnelor.bean.enums.BillTypeEnum;

/**
 * 任务的单据类型及版本
 */
public class JobBillTypeBean {

    private BillTypeEnum billType;
    private String version;

    public JobBillTypeBean(BillTypeEnum billType, String version) {
        this.billType = billType;
        this.version = version;
    }

    public BillTypeEnum getBillType() {
        return billType;
    }

    public void setBillType(BillTypeEnum billType) {
        this.billType = billType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
