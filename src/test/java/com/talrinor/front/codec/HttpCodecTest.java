/*
 * Tests HttpCodec on raw bytes. Requests with a Content-Length or a chunked body decode into the
 * configured message class, and input that is cut short yields NEED_MORE_INPUT without consuming
 * the stream. Responses encode to bytes that decode back with status, headers and body, and a
 * Throwable encodes as a 500 answer. A new codec is built before each test and told by class name
 * to produce PlainMessage.
 */
package com.talrinor.front.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrinor.front.message.DefaultHttpResponse;
import com.talrinor.front.message.HttpMessageAbstract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.asyncweb.common.HttpResponseStatus;
import org.junit.Before;
import org.junit.Test;

public class HttpCodecTest {

    /** The message class a deployment names with setAdaptationHttpMessageClazzName. */
    public static class PlainMessage extends HttpMessageAbstract {
        public PlainMessage() {
        }

        public PlainMessage(int code, byte[] body) {
            super(code, "text/plain", body);
        }

        public String getFuncode() {
            return getRequestUri();
        }

        public Object getBodyObject() {
            return null;
        }
    }

    private static final InetSocketAddress PEER = new InetSocketAddress("127.0.0.1", 40001);

    private HttpCodec codec;

    @Before
    public void setUp() throws Exception {
        codec = new HttpCodec();
        codec.setAdaptationHttpMessageClazzName(PlainMessage.class.getName());
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void decodesPostWithContentLength() throws Exception {
        // The URI keeps its query string, and custom headers such as X-Trace are readable on the
        // decoded message.
        Object msg = codec.decode(PEER, stream("POST /pay?x=1 HTTP/1.1\r\nHost: a\r\nX-Trace: t1\r\n"
                                               + "Content-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello"), true);
        PlainMessage m = (PlainMessage) msg;
        assertEquals("/pay?x=1", m.getRequestUri());
        assertEquals("t1", m.getHeader("X-Trace"));
        assertEquals("hello", new String(m.getBodyBinary(), StandardCharsets.US_ASCII));
        assertEquals(PEER, m.getRemoteAddress());
        assertTrue(!m.isRes());

        // A Content-Length of 0 gives an empty body array, not null.
        m = (PlainMessage) codec.decode(PEER, stream("POST /empty HTTP/1.1\r\nContent-Length: 0\r\n\r\n"), true);
        assertEquals(0, m.getBodyBinary().length);
    }

    @Test
    public void decodesChunkedBodyAndWaitsForMissingChunks() throws Exception {
        String head = "POST /c HTTP/1.1\r\nHost: a\r\nTransfer-Encoding: chunked\r\n\r\n";
        // Chunk sizes 3 and 4 give the 7 bytes "abcdefg"; the zero-size chunk and the empty line
        // after it end the body.
        String body = "3\r\nabc\r\n4\r\ndefg\r\n0\r\n\r\n";
        PlainMessage m = (PlainMessage) codec.decode(PEER, stream(head + body), true);
        assertEquals("abcdefg", new String(m.getBodyBinary(), StandardCharsets.US_ASCII));

        // The cuts stop inside a chunk's data, after a whole chunk with no next size, and after
        // the zero chunk but before its closing CR LF. Each must return NEED_MORE_INPUT and leave
        // available() at the full input length, so nothing is consumed and a later decode can
        // start again from the message start.
        for (String cut : new String[] { "3\r\nab", "3\r\nabc\r\n", "3\r\nabc\r\n0\r\n" }) {
            InputStream in = stream(head + cut);
            assertSame(cut, VariableHeaderCodec.NEED_MORE_INPUT, codec.decode(PEER, in, true));
            assertEquals(cut, head.length() + cut.length(), in.available());
        }
    }

    @Test
    public void messageCutShortNeedsMoreInputAndKeepsTheStream() throws Exception {
        // One input is cut inside a header name; the other has only 3 of its 5 announced body
        // bytes.
        for (String cut : new String[] { "POST /pay HTTP/1.1\r\nContent-Le",
                                         "POST /pay HTTP/1.1\r\nContent-Length: 5\r\n\r\nhel" }) {
            InputStream in = stream(cut);
            assertSame(VariableHeaderCodec.NEED_MORE_INPUT, codec.decode(PEER, in, true));
            assertEquals(cut.length(), in.available());
        }
    }

    @Test
    public void responseEncodesToBytesThatDecodeBack() throws Exception {
        PlainMessage res = new PlainMessage(201, "done".getBytes(StandardCharsets.US_ASCII));
        res.addHeader("X-Trace", "t2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // false encodes the message as a response; decoding those bytes with false yields a
        // message whose isRes is true.
        codec.encode(PEER, out, res, false);

        PlainMessage back = (PlainMessage) codec.decode(PEER, new ByteArrayInputStream(out.toByteArray()), false);
        DefaultHttpResponse http = (DefaultHttpResponse) back.getHttpMessage();
        assertEquals(201, http.getStatusLine().getStatusCode());
        assertEquals("t2", back.getHeader("X-Trace"));
        assertEquals("done", new String(back.getBodyBinary(), StandardCharsets.US_ASCII));
        assertTrue(back.isRes());

        // A status set after construction is the one written; an empty answer decodes at once.
        PlainMessage empty = new PlainMessage(200, null);
        // A null body reads back as a zero-length array.
        assertEquals(0, empty.getBodyBinary().length);
        ((DefaultHttpResponse) empty.getHttpMessage()).setStatus(HttpResponseStatus.forId(404));
        out = new ByteArrayOutputStream();
        codec.encode(PEER, out, empty, false);
        // The 404 status is written with its reason phrase, Not Found.
        assertTrue(out.toString("US-ASCII"), out.toString("US-ASCII").startsWith("HTTP/1.1 404 Not Found\r\n"));
        back = (PlainMessage) codec.decode(PEER, new ByteArrayInputStream(out.toByteArray()), false);
        assertEquals(0, back.getBodyBinary().length);
    }

    @Test
    public void throwableEncodesAsServerError() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The throwable's message becomes the body: "inner down" is 10 bytes, hence Content-Length
        // 10 and a body ending the answer.
        codec.encode(PEER, out, new IllegalStateException("inner down"), false);
        String text = new String(out.toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("HTTP/1.1 500 "));
        assertTrue(text, text.contains("Content-Length: 10\r\n"));
        assertTrue(text, text.endsWith("\r\n\r\ninner down"));
    }
}
