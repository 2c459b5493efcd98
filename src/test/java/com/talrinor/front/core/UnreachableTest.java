/*
 * Runs the front configured by front-http.xml with nothing listening on 20880 or 8090. It checks
 * that both directions end in an error instead of hanging: an outer HTTP post gets a 500, and an
 * inner Dubbo query gets the 1603 fault within three seconds. After each case it checks that the
 * sync cache entry the failed call used has been released.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrinor.front.message.WrappedMessage;
import com.talrinor.front.stubs.InnerConsumerStub;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example deployment with neither the inner service nor the outer system running. */
public class UnreachableTest {

    @BeforeClass
    public static void start() {
        Main.start(new String[] { "front-http.xml" });
    }

    @AfterClass
    public static void stop() {
        Main.stop();
    }

    /** The failed call's sync cache entry, the last one made, has been released. */
    private static void assertLastSynEntryReleased() {
        WrappedMessageCache cache = WrappedMessageCache.getInstance();
        // Puts a probe message to learn the next key, then removes the probe, and expects the key
        // one below to be gone already; for example, probe key "42" means "41" must return null.
        // This assumes keys are decimal numbers that grow by one per put, with no other put
        // between the failed call and the probe.
        String next = cache.put2SynCache(new WrappedMessage());
        cache.removeSynCache(next);
        assertNull(cache.removeSynCache(String.valueOf(Long.parseLong(next) - 1)));
    }

    @Test
    public void outerRequestGetsAnErrorAnswerWhenTheInnerServiceIsDown() throws Exception {
        Socket socket = new Socket("127.0.0.1", 8088);
        try {
            String answer = HttpRelayTest.post(socket, "/upper", "abc");
            // The trailing space in the expected text means the reason phrase must be exactly
            // "Internal Server Error".
            assertTrue(answer, answer.startsWith("HTTP/1.1 500 Internal Server Error "));
            assertLastSynEntryReleased();
        } finally {
            socket.close();
        }
    }

    @Test
    public void innerCallEndsPromptlyWithTheMappedFaultWhenTheOuterSystemIsDown() {
        long start = System.currentTimeMillis();
        try {
            InnerConsumerStub.refer(20881).query("world");
            fail("fault expected");
        } catch (RuntimeException e) {
            assertEquals("errCode:1603,errMsg:system error", e.getMessage());
        }
        // Three seconds is below the consumer stub's 5 s timeout, so the refused outer connection,
        // not a timeout, must end the call.
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertLastSynEntryReleased();
    }
}
