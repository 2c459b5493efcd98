/*
 * Encodes and decodes AsyFrameMessage with FrameParser's 5-byte header. The type letter is
 * lower-cased for answers. The body holds the id, function code and content, separated by '|'.
 */
package com.talrinor.front.example;

import com.talrinor.front.inf.MessageParserInf;
import com.talrinor.front.message.MessageSpecInf;

import java.nio.charset.StandardCharsets;

/**
 * 示例：AsyFrameMessage 与字节之间的转换（头与 FrameParser 相同）
 */
public class AsyFrameParser implements MessageParserInf {

    public byte[] encode(MessageSpecInf msg) {
        AsyFrameMessage frame = (AsyFrameMessage) msg;
        char type = frame.isRes() ? Character.toLowerCase(frame.getKind()) : frame.getKind();
        return FrameParser.frame(type, frame.getMsgId() + "|" + frame.getFuncode() + "|" + frame.getPayload());
    }

    public MessageSpecInf decode(byte[] bytes) {
        String[] body = new String(bytes, FrameParser.HEADER_LENGTH, bytes.length - FrameParser.HEADER_LENGTH,
            StandardCharsets.UTF_8).split("\\|", 3);
        char type = (char) bytes[0];
        // Upper-casing restores the kind, and lower case alone marks an answer.
        return new AsyFrameMessage(Character.toUpperCase(type), Character.isLowerCase(type), body[0], body[1], body[2]);
    }
}
