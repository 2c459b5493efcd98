/*
 * Maps between FrameMessage and the plain string that inner services use. An incoming frame yields
 * its content, and a service result becomes an answer with the request's function code. Query and
 * notice calls become request frames.
 */
package com.talrinor.front.example;

import com.talrinor.front.adapter.InnerToOuter;
import com.talrinor.front.adapter.OuterToInner;

/**
 * 示例：定长头报文与内部参数之间的转换
 */
public class FrameConvertor {

    /** 外部报文（请求或应答）转换为内部参数：报文内容 */
    @OuterToInner
    public String toInner(FrameMessage outer) {
        return outer.getPayload();
    }

    /** 内部服务的返回值转换为同一功能码的应答 */
    @InnerToOuter
    public FrameMessage toOuter(String text, FrameMessage request) {
        // The answer keeps the request's function code.
        return request.answer(text);
    }

    /** FrontService.query 的参数转换为外部请求 */
    public FrameMessage toQuery(String text) {
        return new FrameMessage(false, "query", text);
    }

    /** FrontService.notice 的参数转换为外部请求 */
    public FrameMessage toNotice(String text) {
        return new FrameMessage(false, "notice", text);
    }
}
