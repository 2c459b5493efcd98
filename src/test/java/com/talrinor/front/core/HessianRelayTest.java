/*
 * Starts the inner service on 20880, a Hessian HTTP server stub on 8090 as the outer system, and
 * the front from front-hessian.xml on 8088. Outer Hessian clients get answers in the protocol
 * version they called with. An inner exception reaches them as a Hessian fault, and inner Dubbo
 * calls reach the outer Hessian service.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.config.ServiceConfig;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.sun.net.httpserver.HttpServer;
import com.talrinor.front.example.FrontService;
import com.talrinor.front.example.HessianApi;
import com.talrinor.front.example.InnerService;
import com.talrinor.front.stubs.HessianClientStub;
import com.talrinor.front.stubs.HessianServerStub;
import com.talrinor.front.stubs.InnerConsumerStub;
import com.talrinor.front.stubs.InnerServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Hessian variant of the example deployment (front-hessian.xml) with its stand-ins. */
public class HessianRelayTest {

    private static ServiceConfig<InnerService> inner;
    private static HttpServer outer;

    @BeforeClass
    public static void start() throws Exception {
        inner = InnerServiceStub.export(20880);
        outer = HessianServerStub.start(8090);
        Main.start(new String[] { "front-hessian.xml" });
    }

    @AfterClass
    public static void stop() {
        Main.stop();
        outer.stop(0);
        inner.unexport();
    }

    /** The first byte of the front's answer to a raw call: 'r' for Hessian 1, 'H' for Hessian 2. */
    private static int replyCode(AbstractHessianOutput out, ByteArrayOutputStream bytes) throws Exception {
        out.call("upper", new Object[] { "raw" });
        // Flushing pushes the whole call into bytes before it is posted.
        out.flush();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8088/hessian").openConnection();
        // Enabling output makes HttpURLConnection send the call bytes as a POST body.
        conn.setDoOutput(true);
        conn.getOutputStream().write(bytes.toByteArray());
        InputStream in = conn.getInputStream();
        try {
            // Only the first byte of the answer is needed to tell the reply version.
            return in.read();
        } finally {
            in.close();
        }
    }

    @Test
    public void hessianCallsAreAnsweredInTheHeaderTypeTheyCameIn() throws Exception {
        // Clients from both connect settings reach the inner upper and reverse methods through the
        // front.
        assertEquals("WORLD", HessianClientStub.connect(8088, true).upper("world"));
        assertEquals("dlrow", HessianClientStub.connect(8088, false).reverse("world"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals('r', replyCode(new HessianOutput(bytes), bytes));
        // A new buffer is used so the Hessian 2 call is not appended to the Hessian 1 bytes
        // already sent.
        bytes = new ByteArrayOutputStream();
        assertEquals('H', replyCode(new Hessian2Output(bytes), bytes));
    }

    @Test
    public void innerExceptionReachesTheClientAsHessianFault() throws Exception {
        HessianApi api = HessianClientStub.connect(8088, true);
        try {
            // The inner service rejects empty text, and the front passes this on as a fault that
            // the client proxy rethrows as the original exception type and message.
            api.upper("");
            fail("fault expected");
        } catch (IllegalArgumentException e) {
            assertEquals("empty text", e.getMessage());
        }
        // The same proxy still works after a fault.
        assertEquals("AB", api.upper("ab"));
    }

    @Test
    public void innerCallsReachTheOuterHessianService() {
        FrontService front = InnerConsumerStub.refer(20881);
        // The "hessian" prefix shows that the outer stub produced the answer.
        assertEquals("hessian WORLD", front.query("world"));
        assertEquals("hessian dlrow", front.notice("world"));
    }
}
