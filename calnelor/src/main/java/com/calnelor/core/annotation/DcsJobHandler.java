package com.calnelor.core.annotation;

import com.calnelor.bean.enums.BillTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 采集任务处理器: 其 bean 名即执行器中的任务名
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface DcsJobHandler {

    // 单据类型
    BillTypeEnum billType();

    // 版本
    String version() default "1.0";
}
