/*
 * Builds collect-lock keys; project demo, retailer portal, account a1 and bill type order give
 * dcs:collect:lock:demo-portal-a1-order.
 */
package com.calnelor.utils;

import com.calnelor.bean.config.AccountTemplateDO;

public class RedisUtil {

    private static final String COLLECT_LOCK_PREFIX = "dcs:collect:lock:";

    /**
     * 采集锁的 key: 项目-零售商-账号-单据类型
     */
    public static String getKey(AccountTemplateDO account) {
        return COLLECT_LOCK_PREFIX + account.getProjectKey() + "-" + account.getRetailKey() + "-"
                + account.getAccountName() + "-" + account.getBillsType();
    }
}
