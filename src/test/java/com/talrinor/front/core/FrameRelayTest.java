/*
 * Starts the inner service on 20880, a frame server stub on 8090 as the outer system, and the
 * front from front-frame.xml on 8088. A frame is a type letter, a four-character decimal body
 * length and the body: Q0011upper|hello has an 11-byte body. The tests check that frames sent
 * together each get an answer, that a frame split across writes is answered only once it is
 * complete, that a negative length gets no answer while another connection is still served, and
 * that inner Dubbo calls travel out as frames.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.config.ServiceConfig;
import com.talrinor.front.example.FrontService;
import com.talrinor.front.example.InnerService;
import com.talrinor.front.stubs.FrameServerStub;
import com.talrinor.front.stubs.InnerConsumerStub;
import com.talrinor.front.stubs.InnerServiceStub;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-header variant of the example deployment (front-frame.xml) with its stand-ins. */
public class FrameRelayTest {

    private static ServiceConfig<InnerService> inner;
    private static FrameServerStub outer;

    @BeforeClass
    public static void start() throws Exception {
        inner = InnerServiceStub.export(20880);
        outer = FrameServerStub.start(8090);
        Main.start(new String[] { "front-frame.xml" });
    }

    @AfterClass
    public static void stop() throws IOException {
        Main.stop();
        outer.close();
        inner.unexport();
    }

    /**
     * The 5-second read timeout makes a missing answer fail the test rather than block it.
     */
    private static Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", 8088);
        socket.setSoTimeout(5000);
        return socket;
    }

    private static void write(Socket socket, String frames) throws IOException {
        socket.getOutputStream().write(frames.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readFrame(Socket socket) throws IOException {
        return new String(FrameServerStub.readFrame(socket.getInputStream()), StandardCharsets.US_ASCII);
    }

    @Test
    public void eachFrameGetsOneAnswerOnceComplete() throws Exception {
        Socket socket = connect();
        try {
            // Two frames in one write. The answers are compared as a set because their order is
            // not fixed.
            write(socket, "Q0011upper|helloQ0013reverse|abcde");
            // Each answer keeps its body length: HELLO and edcba are the same size as the
            // requests, so 0011 and 0013 stay.
            assertEquals(new HashSet<String>(Arrays.asList("A0011upper|HELLO", "A0013reverse|edcba")),
                new HashSet<String>(Arrays.asList(readFrame(socket), readFrame(socket))));

            // The header announces 10 body bytes, but only the 7 of "call|sp" are sent. The short
            // 500 ms timeout shows that no answer comes yet.
            write(socket, "Q0010call|sp");
            socket.setSoTimeout(500);
            try {
                fail("answered a cut frame: " + readFrame(socket));
            } catch (SocketTimeoutException expected) {
            }
            socket.setSoTimeout(5000);
            // "lit" completes the body to "call|split", and the answer "call|echo:split" is 15
            // bytes, hence A0015.
            write(socket, "lit");
            assertEquals("A0015call|echo:split", readFrame(socket));
        } finally {
            socket.close();
        }
    }

    @Test
    public void negativeBodyLengthIsNotRelayedAndOthersAreStillAnswered() throws Exception {
        Socket bad = connect();
        Socket good = connect();
        try {
            // The length field is -001.
            write(bad, "Q-001x");
            bad.setSoTimeout(1000);
            try {
                // Either end of stream or a read error counts as passing; the only requirement is
                // that no answer bytes arrive.
                assertEquals(-1, bad.getInputStream().read());
            } catch (IOException noAnswer) {
            }
            write(good, "Q0011upper|after");
            assertEquals("A0011upper|AFTER", readFrame(good));
        } finally {
            bad.close();
            good.close();
        }
    }

    @Test
    public void innerCallsGoOutAsFramesAndGetTheOuterAnswer() {
        FrontService front = InnerConsumerStub.refer(20881);
        assertEquals("query:WORLD", front.query("world"));
        assertEquals("notice:ABC", front.notice("abc"));
    }
}
