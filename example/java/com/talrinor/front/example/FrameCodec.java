/*
 * Gives AbstractFixedHeaderCodec the body length read from the header as the decimal digits after
 * the type byte, e.g. "Q0012" gives 12.
 */
package com.talrinor.front.example;

import com.talrinor.front.codec.AbstractFixedHeaderCodec;

import java.nio.charset.StandardCharsets;

/**
 * 示例：FrameMessage 的定长头拆包，体长是头中类型之后的 4 位十进制数
 */
public class FrameCodec extends AbstractFixedHeaderCodec {

    public int getBodyLen(byte[] head) {
        return Integer.parseInt(new String(head, 1, head.length - 1, StandardCharsets.US_ASCII));
    }
}
