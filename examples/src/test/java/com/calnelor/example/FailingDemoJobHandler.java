/*
 * A RECEIPT job that runs the example's collection, which writes its file, and then throws. It
 * exercises the error path: deleting staged files, posting a notice and releasing the lock.
 */
package com.calnelor.example;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.bean.enums.BillTypeEnum;
import com.calnelor.core.annotation.DcsJobHandler;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;

/**
 * The example's collection, failing after it staged its file.
 */
@DcsJobHandler(billType = BillTypeEnum.RECEIPT)
public class FailingDemoJobHandler extends DemoRpaJobHandler {

    @Override
    protected List<String> doCollect(WebDriver driver, AccountTemplateDO account, Map<String, String> contextMap) throws Exception {
        // The file is written before the throw, so the cleanup of staged files has something to
        // remove.
        super.doCollect(driver, account, contextMap);
        throw new IllegalStateException("页面结构已变更");
    }
}
