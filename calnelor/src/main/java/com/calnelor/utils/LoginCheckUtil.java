/*
 * Checks a supermarket account configuration before a job runs. `check` first rejects a blank
 * name, password, site URL or project key. It then requires the project key to map to a supplier
 * and the current time to fall inside the configured validity window. Each failed check writes a
 * message to the XXL-JOB log and returns false rather than throwing, so callers only see a
 * boolean. Because `&&` short-circuits, only the first failing reason is logged.
 */
package com.calnelor.utils;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.bean.enums.SupplierConstantEnum;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LoginCheckUtil {



    /**
     * @return: boolean
     * @Description 校验商超账号基础信息
     */
    public static boolean check(AccountTemplateDO account){
        // The account itself must be non-null. `isBlank` treats null, empty and whitespace-only
        // values alike as missing.
        if (StringUtils.isBlank(account.getAccountName()) ||
                StringUtils.isBlank(account.getAccountPassword()) ||
                StringUtils.isBlank(account.getSiteUrl()) ||
                StringUtils.isBlank(account.getProjectKey())){
            XxlJobLogger.log("请前往PDP平台检查商超账号配置项是否为空！");
            return false;
        }
        // 校验 供应商标识， 有效期
        return checkSupplierKey(account) && checkDragValidityDate(account);
    }
    /**
     * @return: boolean
     * @Description 校验供应商标识
     */
    public static boolean checkSupplierKey( AccountTemplateDO account ){
       // Only whether a mapping exists for the project key decides the result. The mapped value is
       // not used further here.
       String supplierKey = SupplierConstantEnum.getMergeSupplierMap().get( account.getProjectKey() );
       if ( supplierKey == null ) {
           XxlJobLogger.log("供应商(客户)平台简称（任务参数）与任务调度中心字典定义不一致");
           return false;
       }
       return true;
    }

    /**
     * @return: boolean
     * @Description 校验供应商有效期
     */
    public static boolean checkDragValidityDate( AccountTemplateDO account ){
        Date dragValidityDateStart = account.getDragValidityDateStart();
        Date dragValidityDateEnd = account.getDragValidityDateEnd();
        // Both bounds are required, so a window open at one end is rejected here before any
        // comparison.
        if ( DateUtils.isNull( dragValidityDateStart ) || DateUtils.isNull( dragValidityDateEnd) ){
            XxlJobLogger.log("开始或结束日期为空，请前往平台检查配置项！");
            return false;
        }

        // The comparison uses the server's clock at the moment of the call.
        Date dateNow = new Date(System.currentTimeMillis());
        if (!DateUtils.isNull(dragValidityDateStart)){
            // `before` is strict, so a current time exactly equal to the start passes.
            if (dateNow.before(dragValidityDateStart)) {
                XxlJobLogger.log("当前日期在供应商开始日期以前，请前往平台检查配置项！");
                return false;
            }
        }
        if (!DateUtils.isNull(dragValidityDateEnd)){
            // `Date` compares to the millisecond. The window therefore closes at the exact instant
            // stored in the end value, not at the end of that calendar day.
            if (dateNow.after(dragValidityDateEnd)) {
                XxlJobLogger.log("当前日期在供应商结束日期以后，请前往平台检查配置项！");
                return false;
            }
        }
        String sampleAccountConfig = "{\n" +
                "\"projectKey\":\"demo\",\n" +
                "\"siteUrl\": \"https://pdp.example/api/token/apply?appid=YOUR_APP_ID&secretid=YOUR_SECRET_ID\",\n" +
                "\"accountName\": \"demo-user\",\n" +
                "\"accountPassword\": \"YOUR_PASSWORD\",\n" +
                "\"dragTime\":3,\n" +
                "\"defaultDate\":\"{T-1,T}\",\n" +
                "\"businessKey\":\"retailer_id,belong_ka,login_id,grn_no,store_code,item_code,version\",\n" +
                "\"nonBusinessKey\":\"grn_date,delivery_date,qty,unit_price,grn_amount\",\n" +
                "\"dragValidityDateStart\":\"2021-02-07\",\n" +
                "\"dragValidityDateEnd\":\"2022-02-07\"\n" +
                "}";
        return true;
    }

}
