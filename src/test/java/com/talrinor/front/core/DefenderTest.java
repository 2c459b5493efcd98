/*
 * Starts the front from front-async.xml against a peer stub on 8090, with no inner service, and
 * checks the frame kinds the peer receives. A login frame must arrive first and at least two
 * keep-alives after it. After shutdown, a logout must be the last frame and come after the
 * keep-alives.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.talrinor.front.stubs.AsyncPeerStub;

import java.util.List;

import org.junit.Test;

/** The client side of the long-connection defender in front-async.xml. */
public class DefenderTest {

    /**
     * Polls the peer every 100 ms, up to 50 times (about 5 s), and returns once count frames of
     * that kind are seen. On timeout it returns whatever arrived so the asserts can report it.
     */
    private static List<Character> waitFor(AsyncPeerStub peer, char kind, int count) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            List<Character> received = peer.getReceived();
            if (received.stream().filter(c -> c == kind).count() >= count) {
                return received;
            }
            Thread.sleep(100);
        }
        return peer.getReceived();
    }

    @Test
    public void frontLogsInKeepsAliveAndLogsOutOnClose() throws Exception {
        AsyncPeerStub peer = AsyncPeerStub.start(8090);
        try {
            Main.start(new String[] { "front-async.xml" });
            List<Character> received = waitFor(peer, 'K', 2);
            assertEquals(Character.valueOf('L'), received.get(0));
            assertTrue(received.stream().filter(c -> c == 'K').count() >= 2);

            // what the process does when it ends: the clients close and log out
            Main.stop();
            ProtocolConfig.destroyAll();
            received = waitFor(peer, 'O', 1);
            assertEquals(Character.valueOf('O'), received.get(received.size() - 1));
            assertTrue(received.indexOf('O') > received.indexOf('K'));
        } finally {
            peer.close();
        }
    }
}
