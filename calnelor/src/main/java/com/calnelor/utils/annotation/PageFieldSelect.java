package com.calnelor.utils.annotation;

import com.xuxueli.crawler.conf.XxlCrawlerConf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 页面字段抽取注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface PageFieldSelect {

    /**
     * jsoup select
     */
    public String cssQuery() default "";

    /**
     * jsoup  text  html
     */
    public XxlCrawlerConf.SelectType selectType() default XxlCrawlerConf.SelectType.TEXT;

    /**
     * jsoup attr
     * (selectVal==value)
     */
    public String selectVal() default "";

    /**
     * TEXT 时间转换格式化类型
     */
    public String datePattern() default "yyyy-MM-dd HH:mm:ss";


}
