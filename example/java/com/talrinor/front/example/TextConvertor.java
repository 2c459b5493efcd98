/*
 * Maps TextMessage bodies to strings for inner services and wraps results back. A non-null result
 * becomes a 200 response. A null result becomes a 500 carrying the error message or "no result".
 * Query, notice and fetch map to request paths of the same names.
 */
package com.talrinor.front.example;

import com.talrinor.front.adapter.InnerToOuter;
import com.talrinor.front.adapter.OuterToInner;

/**
 * 示例：文本报文与内部参数之间的转换
 */
public class TextConvertor {

    /** 外部报文（请求或应答）转换为内部参数：报文体文本 */
    @OuterToInner
    public String toInner(TextMessage outer) {
        return outer.getText();
    }

    /** 内部服务的返回值转换为外部应答；没有返回值时以 500 应答错误 */
    @InnerToOuter
    public TextMessage toOuter(String text, TextMessage request, Throwable error) {
        if (text == null) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            return new TextMessage(500, error != null ? String.valueOf(error.getMessage()) : "no result");
        }
        return new TextMessage(200, text);
    }

    /** FrontService.query 的参数转换为外部请求 */
    public TextMessage toQuery(String text) {
        return new TextMessage("/query", text);
    }

    /** FrontService.notice 的参数转换为外部请求 */
    public TextMessage toNotice(String text) {
        return new TextMessage("/notice", text);
    }

    /** FrontService.fetch 的参数转换为外部请求 */
    public TextMessage toFetch(String text) {
        return new TextMessage("/fetch", text);
    }
}
