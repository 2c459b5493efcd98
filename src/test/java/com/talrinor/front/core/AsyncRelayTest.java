/*
 * Starts the inner service on 20880, the outer peer stub on 8090 and then the front; stops them in
 * reverse order after all tests. One test checks that answers on the long connection are matched
 * to inner requests by message id and not by arrival order. The other sends login, keep-alive and
 * logout frames from an outer client to the front on 8088.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.config.ServiceConfig;
import com.talrinor.front.example.AsyFrameMessage;
import com.talrinor.front.example.FrontService;
import com.talrinor.front.example.InnerService;
import com.talrinor.front.stubs.AsyncPeerStub;
import com.talrinor.front.stubs.InnerConsumerStub;
import com.talrinor.front.stubs.InnerServiceStub;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The asynchronous variant of the example deployment (front-async.xml) with the outer peer stand-in. */
public class AsyncRelayTest {

    private static ServiceConfig<InnerService> inner;
    private static AsyncPeerStub peer;

    @BeforeClass
    public static void start() throws Exception {
        inner = InnerServiceStub.export(20880);
        peer = AsyncPeerStub.start(8090);
        Main.start(new String[] { "front-async.xml" });
    }

    @AfterClass
    public static void stop() throws IOException {
        Main.stop();
        peer.close();
        inner.unexport();
    }

    @Test
    public void answersAreMatchedByMessageIdInWhateverOrderTheyCome() throws Exception {
        final FrontService front = InnerConsumerStub.refer(20881);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // The single-thread pool lets the first query wait on its own thread while the main
            // thread sends the second.
            Future<String> slow = pool.submit(() -> front.query("wait a"));
            // The 200 ms pause makes sure "wait a" is sent before "now".
            Thread.sleep(200);
            assertEquals("query:NOW", front.query("now"));
            // "now" has already been answered while the earlier request is still pending, so
            // answers are not paired by order.
            assertTrue("the later request was answered first", !slow.isDone());
            // The 5-second bound fails the test instead of hanging if the answer never arrives.
            assertEquals("query:WAIT A", slow.get(5, TimeUnit.SECONDS));

            // an answer nobody waits for goes nowhere, the real one after it still arrives
            assertEquals("query:STRAY", front.query("stray"));
            assertEquals("notice:AFTER", front.notice("after"));
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void loginLogoutAndKeepAliveFromAnOuterClientReachTheDefender() throws Exception {
        AsyFrameMessage login = AsyFrameMessage.request('L', "login", "peer");
        List<AsyFrameMessage> answers = AsyncPeerStub.talk(8088, login, AsyFrameMessage.request('K', "active", "peer"),
            AsyFrameMessage.request('O', "logout", "peer"));
        // The login answer carries the login request's message id and is flagged as a login
        // response.
        assertEquals(login.getMsgId(), answers.get(0).getMsgId());
        assertTrue(answers.get(0).isRes() && answers.get(0).isLogin());
        assertEquals("welcome peer", answers.get(0).getPayload());
        assertEquals("alive", answers.get(1).getPayload());
        assertEquals("bye", answers.get(2).getPayload());
    }
}
