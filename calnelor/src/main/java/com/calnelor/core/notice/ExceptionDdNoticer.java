/*
 * Logs an error message and, when a webhook is configured, posts the same text to a DingTalk robot
 * as a JSON text message. The webhook is a static field written by the constructor, so the static
 * loggerError also works from code that is not a bean; before the bean exists, or when the setting
 * is blank, it only logs.
 */
package com.calnelor.core.notice;

import com.alibaba.fastjson2.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 异常钉钉通知: 记录错误日志并推送到钉钉机器人
 */
@Component
public class ExceptionDdNoticer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionDdNoticer.class);
    // 钉钉机器人 webhook，为空则不推送
    private static String webhook;

    public ExceptionDdNoticer(@Value("${dcs.notice.dingtalk-webhook:}") String webhook) {
        ExceptionDdNoticer.webhook = webhook;
    }

    public static void loggerError(Logger log, String pattern, Object... args) {
        // Fills the {} placeholders in order, e.g. pattern "job {} failed: {}" with args "a" and
        // "b" gives "job a failed: b".
        String message = MessageFormatter.arrayFormat(pattern, args).getMessage();
        log.error(message);
        if (StringUtils.isBlank(webhook)) {
            return;
        }
        JSONObject text = new JSONObject();
        text.put("content", message);
        JSONObject body = new JSONObject();
        body.put("msgtype", "text");
        body.put("text", text);
        // Delivery problems, such as a non-200 status or a 3-second connect or read timeout, are
        // logged as warnings and never reach the caller.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(webhook).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOGGER.warn("钉钉通知失败 status={}", conn.getResponseCode());
            }
            conn.disconnect();
        } catch (Exception e) {
            LOGGER.warn("钉钉通知失败 {}", e.getMessage());
        }
    }
}
