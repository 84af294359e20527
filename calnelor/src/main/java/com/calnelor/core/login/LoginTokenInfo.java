/*
 * Serializable holder for a login token, its creation time and its lifetime in minutes, kept in
 * Redis by LoginCache. Lombok generates the accessors, equals, hashCode, toString and the
 * no-argument constructor.
 */
package com.calnelor.core.login;

import com.calnelor.apollo.utils.DateFormatUtil;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LoginTokenInfo implements Serializable {
    // token
    private Object tokenValue;
    // 缓存开始时间
    private String createdTime;
    // 缓存时效(分钟)
    private Integer cacheMinutes;

    /**
     * Stamps createdTime with the current formatted time; the three-argument form keeps a given
     * one instead.
     */
    public LoginTokenInfo(Object tokenValue, Integer cacheMinutes) {
        this.tokenValue = tokenValue;
        this.createdTime = DateFormatUtil.getCurrentFormatDateTime();
        this.cacheMinutes = cacheMinutes;
    }

    public LoginTokenInfo(Object tokenValue, String createdTime,Integer cacheMinutes) {
        this.tokenValue = tokenValue;
        this.createdTime = createdTime;
        this.cacheMinutes = cacheMinutes;
    }
}
