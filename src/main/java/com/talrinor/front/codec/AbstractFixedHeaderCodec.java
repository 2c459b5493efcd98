/*
 * Holds the fixed header length and the message parser for fixed-header codecs; getBodyLen and the
 * packet coding itself are left to subclasses.
 */
package com.talrinor.front.codec;

import com.talrinor.front.inf.MessageParserInf;

import org.apache.commons.lang3.Validate;

public abstract class AbstractFixedHeaderCodec implements FixedHeaderCodec {
    private int fixedHeaderLength;
    private MessageParserInf messageParser;

    /**
     * 设置拆包分包器
     */
    public final void setMessageParser(MessageParserInf parser) {
        messageParser = parser;
    }

    public MessageParserInf getMessageParser() {
        return messageParser;
    }

    /**
     * 设置固定消息头长度
     */
    public final void setFixedHeaderLength(int headerLength) {
        // Validate rejects zero and negative lengths with IllegalArgumentException; until this
        // setter runs, the length stays 0.
        Validate.isTrue(headerLength > 0, "Illegal HeaderLength:" + headerLength);
        this.fixedHeaderLength = headerLength;
    }

    public int getFixedHeaderLength() {
        return fixedHeaderLength;
    }

}
