/*
 * Starts the inner Dubbo stub on 20880, an outer HTTP stub on 8090 that sends "Connection: close"
 * with every answer, and the front configured by front-short.xml. It then checks that several
 * inner calls in a row each get the outer answer, so the front must open a new outer connection
 * for every call after the first. Teardown stops everything in the reverse order of start.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;

import com.alibaba.dubbo.config.ServiceConfig;
import com.sun.net.httpserver.HttpServer;
import com.talrinor.front.example.FrontService;
import com.talrinor.front.example.InnerService;
import com.talrinor.front.stubs.InnerConsumerStub;
import com.talrinor.front.stubs.InnerServiceStub;
import com.talrinor.front.stubs.OuterHttpServerStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** front-short.xml: a connection per call to an outer system that closes each after one answer. */
public class ShortConnectionTest {

    private static ServiceConfig<InnerService> inner;
    private static HttpServer outer;

    @BeforeClass
    public static void start() throws Exception {
        inner = InnerServiceStub.export(20880);
        outer = OuterHttpServerStub.start(8090, false, true);
        Main.start(new String[] { "front-short.xml" });
    }

    @AfterClass
    public static void stop() {
        Main.stop();
        outer.stop(0);
        inner.unexport();
    }

    @Test
    public void everyCallInARowIsAnswered() {
        FrontService front = InnerConsumerStub.refer(20881);
        for (int i = 0; i < 4; i++) {
            // For example, "call0" must come back as "/query CALL0", because the outer stub
            // answers with the path followed by the upper-cased body.
            assertEquals("/query CALL" + i, front.query("call" + i));
        }
    }
}
