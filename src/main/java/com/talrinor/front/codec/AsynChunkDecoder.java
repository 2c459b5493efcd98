/*
 * Decodes an HTTP chunked body incrementally from whatever bytes have been buffered, using three
 * states: chunk size line, chunk data, then footers after the zero-size chunk. Each read copies as
 * much chunk data into dst as is available and stops when dst is full or the body is complete.
 * When the buffer is empty and the channel yields nothing, fill throws TruncatedChunkException
 * instead of waiting. Progress lives in fields, so one instance decodes one body.
 */
package com.talrinor.front.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.apache.http.MalformedChunkCodingException;
import org.apache.http.TruncatedChunkException;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.nio.codecs.AbstractContentDecoder;
import org.apache.http.nio.reactor.SessionInputBuffer;
import org.apache.http.util.CharArrayBuffer;

/**
 * chunked 报文体解码器。输入只是目前已到达的字节，所以未到达的 chunk 不是错误：
 * 抛出 TruncatedChunkException，由 HttpCodec 复位流并返回 NEED_MORE_INPUT。
 */
public class AsynChunkDecoder extends AbstractContentDecoder {

    private static final int READ_HEAD = 0;
    private static final int READ_CONTENT = 1;
    private static final int READ_FOOTERS = 2;

    private final CharArrayBuffer line = new CharArrayBuffer(32);
    private int state = READ_HEAD;
    /**
     * Set once a chunk's data is consumed, so the next line read must be the empty line that ends
     * it.
     */
    private boolean endOfChunk;
    /**
     * Size of the current chunk and bytes of it consumed so far; both also go into fill's
     * exception text.
     */
    private long chunkSize;
    private long pos;

    public AsynChunkDecoder(ReadableByteChannel channel, SessionInputBuffer buffer,
                            HttpTransportMetricsImpl metrics) {
        super(channel, buffer, metrics);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (this.completed) {
            return -1;
        }
        int total = 0;
        while (!this.completed && dst.hasRemaining()) {
            if (state == READ_CONTENT) {
                if (!buffer.hasData()) {
                    fill();
                }
                // The limit keeps the copy inside the current chunk, e.g. size 0x1A = 26 with pos
                // 20 copies at most 6 bytes.
                int len = buffer.read(dst, (int) Math.min(chunkSize - pos, Integer.MAX_VALUE));
                pos += len;
                total += len;
                // Only once the whole chunk is consumed does the state go back to reading a line,
                // and that line must be the chunk's trailing empty line.
                if (pos == chunkSize) {
                    state = READ_HEAD;
                    endOfChunk = true;
                }
            } else if (state == READ_HEAD) {
                String head = nextLine();
                if (endOfChunk) {
                    // chunk 数据之后必须是空行
                    if (!head.isEmpty()) {
                        throw new MalformedChunkCodingException("CRLF expected at end of chunk");
                    }
                    endOfChunk = false;
                    continue;
                }
                int separator = head.indexOf(';');
                try {
                    // The size is hex and any ';' extension is cut off, e.g. "1a;name=x" gives 26.
                    // A bad value becomes MalformedChunkCodingException.
                    chunkSize = Long.parseLong(separator < 0 ? head : head.substring(0, separator).trim(), 16);
                } catch (NumberFormatException e) {
                    throw new MalformedChunkCodingException("Bad chunk header: " + head);
                }
                pos = 0;
                // A zero-size chunk ends the data and moves on to the footers.
                state = chunkSize == 0 ? READ_FOOTERS : READ_CONTENT;
            } else if (nextLine().isEmpty()) {
                // 最后一个 chunk 之后的 footer 以空行结束
                setCompleted();
            }
        }
        return total;
    }

    private String nextLine() throws IOException {
        line.clear();
        // readLine returns false until a full line is buffered, so the buffer is refilled until a
        // line arrives or fill throws.
        while (!buffer.readLine(line, false)) {
            fill();
        }
        return line.toString().trim();
    }

    private void fill() throws IOException {
        // Zero or -1 bytes from the channel both mean the data has not arrived yet.
        if (fillBufferFromChannel() <= 0) {
            throw new TruncatedChunkException("Chunk not yet arrived (expected size: %,d; actual size: %,d)",
                    chunkSize, pos);
        }
    }
}
