/*
 * Static byte and stream helpers: joining two arrays, and reading a stream either for an exact
 * byte count or up to its end.
 */
package com.talrinor.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 字节与流的工具方法
 */
public class IOUtil {

    /**
     * No instances are made; every member is static.
     */
    private IOUtil() {
    }

    public static byte[] joinBytes(byte[] first, byte[] second) {
        byte[] ret = new byte[first.length + second.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        return ret;
    }

    /**
     * 读取 len 个字节，流提前结束时抛出 EOFException
     */
    public static byte[] readFully(InputStream is, int len) throws IOException {
        byte[] ret = new byte[len];
        int off = 0;
        // read may return fewer bytes than asked, so the loop runs until len bytes are in. A len
        // of 0 returns an empty array without reading.
        while (off < len) {
            int n = is.read(ret, off, len - off);
            if (n < 0) {
                throw new EOFException("expect " + len + " bytes, read " + off);
            }
            off += n;
        }
        return ret;
    }

    /**
     * 读到流结束
     */
    public static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Loops until read returns -1. The stream is not closed here; closing it is left to the
        // caller.
        while ((n = is.read(buf)) >= 0) {
            os.write(buf, 0, n);
        }
        return os.toByteArray();
    }
}
