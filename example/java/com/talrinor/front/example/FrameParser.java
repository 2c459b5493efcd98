/*
 * Converts FrameMessage to and from bytes: a 5-byte ASCII header made of a type letter ('Q' or
 * 'A') and a 4-digit decimal body length, then a UTF-8 body "funcode|content". frame() is shared
 * with AsyFrameParser.
 */
package com.talrinor.front.example;

import com.talrinor.front.inf.MessageParserInf;
import com.talrinor.front.message.MessageSpecInf;

import java.nio.charset.StandardCharsets;

/**
 * 示例：FrameMessage 与字节之间的转换（头 + 体）
 */
public class FrameParser implements MessageParserInf {

    public static final int HEADER_LENGTH = 5;

    public byte[] encode(MessageSpecInf msg) {
        FrameMessage frame = (FrameMessage) msg;
        return frame(frame.isRes() ? 'A' : 'Q', frame.getFuncode() + "|" + frame.getPayload());
    }

    /** 类型字母 + 4 位体长 + 体 */
    static byte[] frame(char type, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters, e.g. "query|hi" is 8 bytes and gives the
        // header "Q0008".
        String head = String.format("%c%04d", type, body.length);
        byte[] bytes = new byte[HEADER_LENGTH + body.length];
        System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, HEADER_LENGTH);
        System.arraycopy(body, 0, bytes, HEADER_LENGTH, body.length);
        return bytes;
    }

    public MessageSpecInf decode(byte[] bytes) {
        String body = new String(bytes, HEADER_LENGTH, bytes.length - HEADER_LENGTH, StandardCharsets.UTF_8);
        int separator = body.indexOf('|');
        // Only the first '|' splits, so the content may contain '|'. Any type byte other than 'A'
        // is read as a request.
        return new FrameMessage(bytes[0] == 'A', body.substring(0, separator), body.substring(separator + 1));
    }
}
