/*
 * Turns a page request into a jsoup Document by handing the whole request to JsoupUtil.load.
 */
package com.calnelor.core.loader.strategy;

import com.xuxueli.crawler.model.PageRequest;
import com.calnelor.core.loader.PageLoader;
import com.xuxueli.crawler.util.JsoupUtil;

import org.jsoup.nodes.Document;

/**
 * 通过使用Jsoup加载请求
 *
 */
public class JsoupPageLoader extends PageLoader {

    @Override
    public Document load(PageRequest pageRequest) {
        // No extra handling: whatever JsoupUtil.load returns or throws reaches the caller
        // unchanged.
        return JsoupUtil.load(pageRequest);
    }
}
