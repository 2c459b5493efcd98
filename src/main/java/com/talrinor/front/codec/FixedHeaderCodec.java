/*
 * Contract for codecs whose packets start with a fixed-size header, from which getBodyLen works
 * out the body size.
 */
package com.talrinor.front.codec;

import com.talrinor.front.inf.MessageParserInf;

/**
 * 固定长度头拆包分包器<br>
 */
public interface FixedHeaderCodec extends PacketCodec {
    /**
     * 获取包头长度
     */
    public int getFixedHeaderLength();

    /**
     * 获得包体长度
     */
    public int getBodyLen(byte[] head);

    public MessageParserInf getMessageParser();

}
