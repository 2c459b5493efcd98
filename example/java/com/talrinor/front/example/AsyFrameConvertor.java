/*
 * Overrides the request side of FrameConvertor so query and notice calls become asynchronous
 * business ('Q') frames, each with a fresh message id.
 */
package com.talrinor.front.example;

/**
 * 示例：FrontService 的调用转换为异步报文
 */
public class AsyFrameConvertor extends FrameConvertor {

    @Override
    public FrameMessage toQuery(String text) {
        return AsyFrameMessage.request('Q', "query", text);
    }

    @Override
    public FrameMessage toNotice(String text) {
        return AsyFrameMessage.request('Q', "notice", text);
    }
}
