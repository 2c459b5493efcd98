/*
 * Starts the inner service on 20880, an HTTP server stub on 8090 as the outer system, and the
 * front from front-http.xml on 8088, all shared by every test. Outer requests are raw HTTP POSTs
 * written to sockets; inner requests are Dubbo calls through a consumer on 20881. The last test
 * replaces the MappingMgr message source to force queue timeouts and restores it in a finally
 * block.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.config.ServiceConfig;
import com.sun.net.httpserver.HttpServer;
import com.talrinor.front.example.FrontService;
import com.talrinor.front.example.InnerService;
import com.talrinor.front.stubs.InnerConsumerStub;
import com.talrinor.front.stubs.InnerServiceStub;
import com.talrinor.front.stubs.OuterHttpServerStub;
import com.talrinor.front.util.MappingMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.context.support.StaticMessageSource;

/**
 * The example deployment (front-http.xml) with its stand-ins, driven over loopback sockets: the
 * relay both ways, fault answers, DIY, the blocking path and the queue timeout.
 */
public class HttpRelayTest {

    private static ServiceConfig<InnerService> inner;
    private static HttpServer outer;

    @BeforeClass
    public static void start() throws Exception {
        inner = InnerServiceStub.export(20880);
        outer = OuterHttpServerStub.start(8090);
        Main.start(new String[] { "front-http.xml" });
    }

    @AfterClass
    public static void stop() {
        Main.stop();
        outer.stop(0);
        inner.unexport();
    }

    /** Sends one POST on the connection and returns the status line and body of the answer. */
    static String post(Socket socket, String uri, String body) throws IOException {
        String request = "POST " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/plain\r\n"
                         + "Content-Length: " + body.length() + "\r\n\r\n" + body;
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time until the head ends with the blank line, so no body byte is
        // taken from the socket.
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        String text = head.toString("UTF-8");
        // (?s) lets .* run across lines, so the regex reduces the whole head to the Content-Length
        // digits: "Content-Length: 3" gives 3.
        int length = Integer.parseInt(text.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        byte[] answer = new byte[length];
        // read may return fewer bytes than asked for, so the loop continues until length bytes are
        // in.
        for (int off = 0; off < length;) {
            off += in.read(answer, off, length - off);
        }
        // The result is the status line, a space and the body, e.g. "HTTP/1.1 200 OK ABC".
        return text.substring(0, text.indexOf("\r\n")) + " " + new String(answer, StandardCharsets.UTF_8);
    }

    @Test
    public void outerRequestsOnOneConnectionReachTheirInnerMethods() throws Exception {
        Socket socket = new Socket("127.0.0.1", 8088);
        try {
            // All three requests share one connection, so the front must keep it open between
            // answers.
            assertEquals("HTTP/1.1 200 OK ABC", post(socket, "/upper", "abc"));
            assertEquals("HTTP/1.1 200 OK cba", post(socket, "/reverse", "abc"));
            // A URI with no mapped method is answered by the echo handler.
            assertEquals("HTTP/1.1 200 OK echo:xyz", post(socket, "/unknown", "xyz"));
        } finally {
            socket.close();
        }
    }

    @Test
    public void innerCallsAreAnsweredByTheOuterSystem() {
        FrontService front = InnerConsumerStub.refer(20881);
        assertEquals("/query WORLD", front.query("world"));
        assertEquals("/notice ABC", front.notice("abc"));
    }

    /**
     * Opens a new connection for each request and closes it after the answer.
     */
    private static String post(String uri, String body) throws Exception {
        Socket socket = new Socket("127.0.0.1", 8088);
        try {
            return HttpRelayTest.post(socket, uri, body);
        } finally {
            socket.close();
        }
    }

    @Test
    public void throwingInnerServiceGivesAnErrorAnswer() throws Exception {
        // An empty body makes the inner upper throw "empty text", which the front answers as a 500
        // with that message.
        assertEquals("HTTP/1.1 500 Internal Server Error empty text", post("/upper", ""));
    }

    @Test
    public void diyRequestIsAnsweredByTheDiyHandler() throws Exception {
        assertEquals("HTTP/1.1 200 OK diy hello", post("/diy", "hello"));
    }

    @Test
    public void blockingMessageGoesThroughTheSynRequester() {
        assertEquals("/fetch WORLD", InnerConsumerStub.refer(20881).fetch("world"));
    }

    @Test
    public void messagesThatWaitedTooLongInAQueueEndInTheQTimeoutFault() throws Exception {
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasename("messages");
        StaticMessageSource lowTimeout = new StaticMessageSource();
        // The parent supplies every message except the timeout overridden below.
        lowTimeout.setParentMessageSource(messages);
        // any wait is longer than a negative timeout
        lowTimeout.addMessage("Queue.Timeout", Locale.getDefault(), "-1");
        // MappingMgr is a shared singleton, so the override affects the running front until the
        // finally block puts the original source back.
        MappingMgr.getInstance().setMessageSource(lowTimeout);
        try {
            try {
                InnerConsumerStub.refer(20881).query("world");
                fail("fault expected");
            } catch (RuntimeException e) {
                // On the inner side, the timeout comes back as fault code 1602.
                assertEquals("errCode:1602,errMsg:queue timeout", e.getMessage());
            }
            // On the outer side, the same timeout yields a 500 answer with the body "no result".
            assertEquals("HTTP/1.1 500 Internal Server Error no result", post("/upper", "abc"));
        } finally {
            MappingMgr.getInstance().setMessageSource(messages);
        }
    }
}
