package com.calnelor.utils.selenium;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * ChromeDriver that also carries the outcome of the login it was used for.
 */
public class ChromeDriverProxy extends ChromeDriver {

    /**
     * This starts as false. Nothing in ChromeDriverPool resets it, so a pooled driver carries it
     * into its next use.
     */
    private boolean loginFailure;

    public ChromeDriverProxy(ChromeOptions options) {
        super(options);
    }

    public boolean isLoginFailure() {
        return loginFailure;
    }

    public void setLoginFailure(boolean loginFailure) {
        this.loginFailure = loginFailure;
    }
}
