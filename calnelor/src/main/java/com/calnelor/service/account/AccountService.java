/*
 * Looks up one account in a JSON file keyed by account id, lays request fields over it and
 * converts the result to AccountTemplateDO. The file is read and parsed again on every call, so
 * edits to it take effect without a restart.
 */
package com.calnelor.service.account;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.calnelor.bean.config.AccountTemplateDO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * 账号: 从账号数据文件(以 accountId 为键的 JSON)读取
 */
@Service
public class AccountService {

    private final Resource accountFile;

    public AccountService(@Value("${dcs.account.file}") Resource accountFile) {
        this.accountFile = accountFile;
    }

    /**
     * 查询账号, query 中的字段覆盖其上; 未知账号返回 null
     */
    public AccountTemplateDO queryAccount(String accountId, JSONObject query) throws IOException {
        JSONObject accounts;
        try (InputStream in = accountFile.getInputStream()) {
            accounts = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject account = accounts.getJSONObject(accountId);
        if (account == null) {
            return null;
        }
        if (query != null) {
            // Query keys replace fields of the same name, e.g. a query {"billsType":"order"} wins
            // over the file's value; the setAccountId call below then wins over both.
            account.putAll(query);
        }
        AccountTemplateDO result = account.toJavaObject(AccountTemplateDO.class);
        result.setAccountId(accountId);
        return result;
    }
}
