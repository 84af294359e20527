/*
 * Checks LoginCheckUtil.check and the rules in AccountTemplateDO. check accepts an account whose
 * project key is known, from either the scheduling dictionary or the supplier enum, whose password
 * is not blank and whose validity window contains now. A Bean Validation validator reports a
 * missing end date and an out-of-range data status as property violations. The getters keep drag
 * time, mobile phone and web client expiry within bounds.
 */
package com.calnelor.utils;

import com.calnelor.bean.config.AccountTemplateDO;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginCheckUtilTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * The window spans from a day before now to a day after, so in each case only the field under
     * test decides the result.
     */
    static AccountTemplateDO account(String projectKey) {
        AccountTemplateDO account = new AccountTemplateDO();
        account.setAccountName("user");
        account.setAccountPassword("secret");
        account.setSiteUrl("http://127.0.0.1/login");
        account.setProjectKey(projectKey);
        account.setDragValidityDateStart(new Date(System.currentTimeMillis() - DAY));
        account.setDragValidityDateEnd(new Date(System.currentTimeMillis() + DAY));
        return account;
    }

    @Test
    void checkAcceptsAKnownSupplierInsideTheWindowAndRefusesTheRest() {
        // "demo" comes from the scheduling dictionary, "pg" from the enum
        assertTrue(LoginCheckUtil.check(account("demo")));
        assertTrue(LoginCheckUtil.check(account("pg")));
        assertFalse(LoginCheckUtil.check(account("unknown")));

        AccountTemplateDO blank = account("demo");
        // A password made of a single space counts as blank.
        blank.setAccountPassword(" ");
        assertFalse(LoginCheckUtil.check(blank));

        AccountTemplateDO notYet = account("demo");
        notYet.setDragValidityDateStart(new Date(System.currentTimeMillis() + DAY));
        assertFalse(LoginCheckUtil.check(notYet));

        AccountTemplateDO expired = account("demo");
        expired.setDragValidityDateEnd(new Date(System.currentTimeMillis() - DAY));
        assertFalse(LoginCheckUtil.check(expired));

        AccountTemplateDO noEnd = account("demo");
        // A null end date is refused rather than treated as open-ended.
        noEnd.setDragValidityDateEnd(null);
        assertFalse(LoginCheckUtil.check(noEnd));
    }

    @Test
    void aBeanValidatorChecksTheValidityDatesAndTheStatus() {
        // ParameterMessageInterpolator builds messages without needing an expression language
        // implementation on the class path.
        Validator validator = Validation.byDefaultProvider().configure()
                .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator();
        AccountTemplateDO account = account("demo");
        // Fills the fields that the validator requires besides the dates, so the first validation
        // finds no violation.
        account.setProject("demo");
        account.setRetail("demo-mart");
        account.setFileSuffix("html");
        account.setDefaultDate("0");
        account.setDataStatus(1);
        assertEquals(Set.of(), validator.validate(account));

        account.setDragValidityDateEnd(null);
        account.setDataStatus(2);
        // Only property names are compared, so the test does not depend on message texts.
        assertEquals(Set.of("dragValidityDateEnd", "dataStatus"), validator.validate(account).stream()
                .map(violation -> violation.getPropertyPath().toString()).collect(Collectors.toSet()));
    }

    @Test
    void accountRulesForDragTimeMobilePhoneAndExpiry() {
        AccountTemplateDO account = new AccountTemplateDO();
        // As these cases show, drag time reads back as 60 times the value set, kept between 300
        // and 1800: the default and 1 read 300, 10 reads 600, and 45 (2700) reads 1800.
        assertEquals(300, account.getDragTime());
        account.setDragTime(1);
        assertEquals(300, account.getDragTime());
        account.setDragTime(10);
        assertEquals(600, account.getDragTime());
        account.setDragTime(45);
        assertEquals(1800, account.getDragTime());

        // A mobile number reads back only at a valid length: an eleven-digit number is kept, while
        // twelve digits or six digits read back as null.
        account.setMobilePhone(13800138000L);
        assertEquals(13800138000L, account.getMobilePhone());
        account.setMobilePhone(138001380001L);
        assertNull(account.getMobilePhone());
        account.setMobilePhone(499999L);
        assertNull(account.getMobilePhone());

        // The web client expiry defaults to 120, keeps 30 as set, and reads any value above 120 as
        // 120.
        assertEquals(120, account.getWebClientExpireTime());
        account.setWebClientExpireTime(30);
        assertEquals(30, account.getWebClientExpireTime());
        account.setWebClientExpireTime(121);
        assertEquals(120, account.getWebClientExpireTime());
    }
}
