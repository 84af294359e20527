/*
 * Checks that both LoginRpaFileCache classes, in utils.cache and in account.cache, store a set of
 * Selenium cookies per account and area under CommonConfig.DCS_FILE_ROOT_PATH and read the same
 * set back. The root points at a JUnit temporary directory during the test and is restored
 * afterwards. Each class gets its own account name, so the two do not read each other's files.
 */
package com.calnelor.utils;

import com.calnelor.bean.config.AccountTemplateDO;
import com.calnelor.core.config.CommonConfig;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.Cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LoginRpaFileCacheTest {

    @TempDir
    Path root;

    private static AccountTemplateDO account(String name, String area) {
        AccountTemplateDO account = new AccountTemplateDO();
        account.setProjectKey("demo");
        account.setRetailKey("shop");
        account.setAccountName(name);
        account.setArea(area);
        return account;
    }

    @Test
    void cookiesAreReadBackPerAccountAndAreaInBothPackages() {
        // The root path is a shared static, so the previous value is kept and restored in finally.
        String rootPath = CommonConfig.DCS_FILE_ROOT_PATH;
        CommonConfig.DCS_FILE_ROOT_PATH = root.toString();
        try {
            check(com.calnelor.utils.cache.LoginRpaFileCache.getInstance()::put,
                    com.calnelor.utils.cache.LoginRpaFileCache.getInstance()::get, "utils");
            check(com.calnelor.account.cache.LoginRpaFileCache.getInstance()::put,
                    com.calnelor.account.cache.LoginRpaFileCache.getInstance()::get, "account");
        } finally {
            CommonConfig.DCS_FILE_ROOT_PATH = rootPath;
        }
    }

    /**
     * Method references let one routine check both classes through the same put and get shapes.
     */
    private void check(BiConsumer<Set<Cookie>, AccountTemplateDO> put, Function<AccountTemplateDO, Set<Cookie>> get, String name) {
        Set<Cookie> north = Set.of(new Cookie("SESSION", "n-" + name), new Cookie("lang", "zh"));
        Set<Cookie> south = Set.of(new Cookie("SESSION", "s-" + name));
        // Nothing is stored yet, so the first read gives null.
        assertNull(get.apply(account(name, "north")));
        put.accept(north, account(name, "north"));
        // Storing a second area for the same account must not overwrite the first area.
        put.accept(south, account(name, "south"));
        assertEquals(north, get.apply(account(name, "north")));
        assertEquals(south, get.apply(account(name, "south")));
        // An account with no area reads nothing, even though both areas of that account are
        // stored.
        assertNull(get.apply(account(name, null)));
    }
}
