/*
 * Tests HessianCodec in both directions. A Hessian 1 call and a Hessian 2 call are each wrapped in
 * an HTTP POST and decoded into an InnerHessianRequest; the test checks the header type, method
 * name and arguments typed by the API interface. Replies, one a value and one a fault, are encoded
 * into HTTP answers and read back with the Hessian library's own reader once the HTTP head is
 * stripped.
 */
package com.talrinor.front.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.talrinor.front.message.InnerHessianRequest;
import com.talrinor.front.message.InnerHessianResponse;
import com.talrinor.remoting.codec.hessian.HessianMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class HessianCodecTest {

    /**
     * Gives the codec the declared parameter types, so the int 3 the caller writes decodes as the
     * long 3L that repeat takes.
     */
    public interface Api {
        String repeat(long times, String text);
    }

    private static final InetSocketAddress PEER = new InetSocketAddress("127.0.0.1", 40002);

    /**
     * Prepends an ASCII HTTP/1.1 POST head whose Content-Length is the body size; a 20-byte body
     * gives "Content-Length: 20". copyOf pads the head to the full size, and arraycopy then fills
     * that padding with the body.
     */
    private static byte[] post(byte[] body) {
        String head = "POST /api HTTP/1.1\r\nHost: a\r\nContent-Type: application/x-hessian\r\nContent-Length: "
                      + body.length + "\r\n\r\n";
        byte[] head1 = head.getBytes(StandardCharsets.US_ASCII);
        byte[] all = Arrays.copyOf(head1, head1.length + body.length);
        System.arraycopy(body, 0, all, head1.length, body.length);
        return all;
    }

    /**
     * Writes a repeat call with the given writer, flushes it so every byte reaches bytes, and
     * decodes the result with a new codec bound to Api. The final true marks the input as a
     * request, as in the other decode tests.
     */
    private static InnerHessianRequest decodeCall(AbstractHessianOutput out, ByteArrayOutputStream bytes)
            throws Exception {
        out.call("repeat", new Object[] { 3, "ab" });
        out.flush();
        HessianCodec codec = new HessianCodec();
        codec.setApiClass(Api.class);
        return (InnerHessianRequest) codec.decode(PEER, new ByteArrayInputStream(post(bytes.toByteArray())), true);
    }

    @Test
    public void decodesHessian1And2CallsWithTypedArgs() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InnerHessianRequest req = decodeCall(new HessianOutput(bytes), bytes);
        // The Hessian 1 writer's call decodes as a Hessian 1 call that expects a Hessian 1 reply.
        assertEquals(HessianMessage.HeaderType.CALL_1_REPLY_1, req.getHeaderType());
        assertEquals("repeat", req.getFuncode());
        assertEquals(Arrays.<Object> asList(3L, "ab"), req.getArgs());

        bytes = new ByteArrayOutputStream();
        req = decodeCall(new Hessian2Output(bytes), bytes);
        assertEquals(HessianMessage.HeaderType.HESSIAN_2, req.getHeaderType());
        assertEquals(Arrays.<Object> asList(3L, "ab"), req.getArgs());
        assertEquals(PEER, req.getRemoteAddress());
    }

    /**
     * Encodes the response as an HTTP answer (false, the response side) and checks the 200 status
     * line. Returns the body stream after the Hessian 2 reply marker 'H' and the two version bytes
     * that follow it, which is where Hessian2Input.readReply begins reading.
     */
    private static InputStream replyBody(InnerHessianResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new HessianCodec().encode(PEER, out, response, false);
        byte[] all = out.toByteArray();
        // ISO-8859-1 maps each byte to one char, so offsets found in text are byte offsets into
        // all; the +4 skips the blank line's CR LF CR LF.
        String text = new String(all, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("HTTP/1.1 200 OK\r\n"));
        int body = text.indexOf("\r\n\r\n") + 4;
        InputStream in = new ByteArrayInputStream(all, body, all.length - body);
        assertEquals('H', in.read());
        in.read();
        in.read();
        return in;
    }

    @Test
    public void responseValueAndFaultReadBackByHessian() throws Throwable {
        InnerHessianResponse ok = new InnerHessianResponse();
        ok.setResponse("ababab");
        assertEquals("ababab", new Hessian2Input(replyBody(ok)).readReply(String.class));

        InnerHessianResponse fault = new InnerHessianResponse();
        // The reader throws the exception carried in the fault, so the catch receives the
        // IllegalArgumentException itself and its message.
        fault.setFault("ServiceException", "no such account", new IllegalArgumentException("no such account"));
        try {
            new Hessian2Input(replyBody(fault)).readReply(String.class);
            fail("fault expected");
        } catch (IllegalArgumentException e) {
            assertEquals("no such account", e.getMessage());
        }
    }
}
