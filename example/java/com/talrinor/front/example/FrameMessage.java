/*
 * Immutable synchronous message holding an answer flag, a function code and content. FrameParser
 * writes and reads it, and answer() derives a response with the same function code.
 */
package com.talrinor.front.example;

import com.talrinor.front.message.SynMessageAbstract;

/**
 * 示例：定长头报文。头 5 字节：类型（Q 请求 / A 应答）+ 4 位十进制的体长；体：功能码|内容
 */
public class FrameMessage extends SynMessageAbstract {

    private final boolean answer;
    private final String funcode;
    private final String payload;

    public FrameMessage(boolean answer, String funcode, String payload) {
        this.answer = answer;
        this.funcode = funcode;
        this.payload = payload;
    }

    @Override
    public boolean isRes() {
        return answer;
    }

    public String getFuncode() {
        return funcode;
    }

    /**
     * The body object passed onward is the content string itself.
     */
    public Object getBodyObject() {
        return payload;
    }

    public String getPayload() {
        return payload;
    }

    /** 同一功能码的应答 */
    public FrameMessage answer(String text) {
        return new FrameMessage(true, funcode, text);
    }
}
