/*
 * Declares the login step for RPA collectors, turning a validated account and a browser proxy into
 * a driver session.
 */
package com.calnelor.account;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.utils.selenium.ChromeDriverProxy;

import javax.validation.Valid;

import net.lightbody.bmp.BrowserMobProxy;

public abstract class AbstractRpaLoginSys {

    public abstract ChromeDriverProxy login(@Valid AccountTemplateDO accountInDb, BrowserMobProxy browserMobProxy);
}
