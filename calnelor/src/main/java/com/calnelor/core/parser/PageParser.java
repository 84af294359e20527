package com.calnelor.core.parser;

import com.xuxueli.crawler.model.PageRequest;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 页面解析抽象类
 *
 */
@SuppressWarnings({"unchecked","SameReturnValue"})
public abstract class PageParser<T> {

    /**
     * 页面解析前的预处理
     *
     * @param pageRequest
     */
    public void preParse(PageRequest pageRequest) {}

    /**
     * 页面解析
     *
     */
    public abstract void parse(Document html, Element divEle, T page);
}
