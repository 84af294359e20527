/*
 * A parser for input that is not a DOM page. The Document-based parse does nothing, and subclasses
 * supply the raw-string parse instead.
 */
package com.calnelor.core.parser.strategy;

import com.calnelor.core.parser.PageParser;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public abstract class NonPageParser extends PageParser {

    /**
     * Empty, so a call through the PageParser signature has no effect.
     */
    @Override
    public void parse(Document html, Element divEle, Object page) {}

    public abstract void parse(String html, String contextKey);
}
