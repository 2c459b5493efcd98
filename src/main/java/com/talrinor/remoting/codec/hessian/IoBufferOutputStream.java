/*
 * Collects written bytes in a MINA buffer that starts at 256 bytes and grows as needed. flip ends
 * writing and returns the same buffer, ready to be read from its start.
 */
package com.talrinor.remoting.codec.hessian;

import java.io.OutputStream;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 写入可自动扩容的 mina IoBuffer 的输出流
 */
public class IoBufferOutputStream extends OutputStream {

    private final IoBuffer buffer = IoBuffer.allocate(256).setAutoExpand(true);

    @Override
    public void write(int b) {
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buffer.put(b, off, len);
    }

    /**
     * 翻转缓冲区，返回可读的 IoBuffer
     */
    public IoBuffer flip() {
        return buffer.flip();
    }
}
