/*
 * Runs the front configured by front-http.xml against a bare ServerSocket on 8090. That socket
 * accepts the front's connection but never writes, so inner calls through the front get no outer
 * answer. Setup accepts the one connection before any test runs, and both tests read from that
 * same socket. Bytes one test reads are consumed, and bytes it leaves unread are seen by the next
 * test. The query test expects the front's mapped fault. The notice test expects only the
 * consumer's own timeout and exactly one request on the wire.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.config.ServiceConfig;
import com.talrinor.front.example.FrontService;
import com.talrinor.front.example.InnerService;
import com.talrinor.front.stubs.InnerConsumerStub;
import com.talrinor.front.stubs.InnerServiceStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example deployment whose outer system takes requests and never answers. */
public class SilentOuterTest {

    private static ServiceConfig<InnerService> inner;
    private static ServerSocket silent;
    private static Socket peer;

    @BeforeClass
    public static void start() throws Exception {
        inner = InnerServiceStub.export(20880);
        silent = new ServerSocket(8090);
        Main.start(new String[] { "front-http.xml" });
        // Blocks until the front connects to 8090. No call has been made yet, so setup only
        // completes if the front connects when it starts.
        peer = silent.accept();
        // Every read in received is bounded to one second, so a silent peer ends in
        // SocketTimeoutException instead of a hang.
        peer.setSoTimeout(1000);
    }

    @AfterClass
    public static void stop() throws IOException {
        Main.stop();
        silent.close();
        inner.unexport();
    }

    /** Reads what the front sent; false when nothing came within a second. */
    private static boolean received(String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream in = peer.getInputStream();
        try {
            while (!sb.toString().contains(text)) {
                // Reads one byte at a time and casts it to a char, so only single-byte text can
                // match. The substring search runs over the whole buffer after each byte.
                sb.append((char) in.read());
            }
            return true;
        } catch (SocketTimeoutException e) {
            // Bytes already read are dropped, so a later call starts after them.
            return false;
        }
    }

    @Test
    public void innerCallEndsWithTheMappedFaultAfterTheReferenceTimeout() throws Exception {
        try {
            InnerConsumerStub.refer(20881).query("world");
            fail("fault expected");
        } catch (RuntimeException e) {
            // A timeout inside the consumer would give a different message, so this exact text
            // shows the front itself replied with the fault, before the consumer's 5 s limit ran
            // out.
            assertEquals("errCode:1603,errMsg:system error", e.getMessage());
        }
        // Checked after the call, so the request bytes are already waiting on the socket.
        assertTrue(received("POST /query HTTP/1.1"));
    }

    @Test
    public void notifyReachesTheOuterPeerOnceAndGetsNoFaultReply() throws Exception {
        FrontService front = InnerConsumerStub.refer(20881);
        try {
            // Returns only after the consumer's own timeout, because the front sends no reply at
            // all for a notice.
            front.notice("world");
            fail("no answer expected");
        } catch (RuntimeException e) {
            // the consumer's own timeout, not a fault reply from the front
            assertFalse(e.getMessage(), e.getMessage().contains("errCode"));
        }
        assertTrue(received("POST /notice HTTP/1.1"));
        // The first read consumed the single POST. This one must wait out the full second and find
        // no repeat, which shows the notice was sent once.
        assertFalse(received("POST /notice HTTP/1.1"));
    }
}
