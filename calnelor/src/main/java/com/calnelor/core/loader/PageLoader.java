package com.calnelor.core.loader;

import com.xuxueli.crawler.model.PageRequest;

import org.jsoup.nodes.Document;

/**
 * 页面加载抽象类
 *
 */
public abstract class PageLoader {

    /**
     * 加载请求,返回文档对象
     *
     * @param pageRequest
     * @return
     */
    public abstract Document load(PageRequest pageRequest);
}
