/*
 * An example login that drives headless Chromium through a simple form. It opens the account's
 * siteUrl, fills in the username and password fields, submits, and waits up to 5 seconds for the
 * welcome element to contain the account name. On a timeout it logs the page text and marks the
 * driver as a login failure. The driver is returned in both cases, so the caller has to check that
 * flag.
 */
package com.calnelor.example;

import com.calnelor.account.AbstractRpaLoginSys;
import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.utils.selenium.ChromeDriverProxy;
import com.xxl.job.core.log.XxlJobLogger;

import java.time.Duration;

import net.lightbody.bmp.BrowserMobProxy;

import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * 示例登录: 无头 Chromium 打开账号的 siteUrl, 输入账号密码, 页面问候该用户即登录成功
 */
public class DemoRpaLoginSys extends AbstractRpaLoginSys {

    @Override
    public ChromeDriverProxy login(AccountTemplateDO account, BrowserMobProxy browserMobProxy) {
        // Set only when absent, so a driver path given at launch takes precedence over
        // /usr/bin/chromedriver.
        if (System.getProperty("webdriver.chrome.driver") == null) {
            System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        }
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        // --no-sandbox lets Chromium start as root or inside a container. --disable-dev-shm-usage
        // makes it use /tmp instead of a possibly small /dev/shm.
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        ChromeDriverProxy driver = new ChromeDriverProxy(options);
        driver.get(account.getSiteUrl());
        driver.findElement(By.id("username")).sendKeys(account.getAccountName());
        driver.findElement(By.id("password")).sendKeys(account.getAccountPassword());
        driver.findElement(By.id("submit")).click();
        try {
            // The check is containment: a greeting such as "欢迎, demo" satisfies account "demo".
            new WebDriverWait(driver, Duration.ofSeconds(5))
                    .until(ExpectedConditions.textToBePresentInElementLocated(By.id("welcome"), account.getAccountName()));
            XxlJobLogger.log("登录成功 {}", account.getAccountName());
        } catch (TimeoutException e) {
            XxlJobLogger.log("登录页未问候用户: {}", driver.findElement(By.tagName("body")).getText());
            driver.setLoginFailure(true);
        }
        return driver;
    }
}
