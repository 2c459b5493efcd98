/*
 * Makes a one-day RSA key pair in a temporary PKCS12 store with the running JDK's keytool. It then
 * points the JVM-wide javax.net.ssl key and trust store properties at that store, and only then
 * starts the inner stub, an HTTPS outer stub and the front configured by front-ssl.xml. Because
 * one store serves as both key and trust material, the same self-signed certificate is both
 * presented and accepted by everything that uses the JVM defaults. One test posts to the front's
 * HTTPS port 8088 from outside; the other calls through the front's Dubbo service to the HTTPS
 * outer system.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;

import com.alibaba.dubbo.config.ServiceConfig;
import com.sun.net.httpserver.HttpServer;
import com.talrinor.commons.util.IOUtil;
import com.talrinor.front.example.FrontService;
import com.talrinor.front.example.InnerService;
import com.talrinor.front.stubs.InnerConsumerStub;
import com.talrinor.front.stubs.InnerServiceStub;
import com.talrinor.front.stubs.OuterHttpServerStub;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SSL variant of the example deployment (front-ssl.xml) with a throwaway key made here. */
public class SslTest {

    private static ServiceConfig<InnerService> inner;
    private static HttpServer outer;

    @BeforeClass
    public static void start() throws Exception {
        File keyStore = new File(Files.createTempDirectory("front-ssl").toFile(), "front.p12");
        // Uses keytool from java.home, so the tool matches the running Java and no PATH lookup is
        // needed.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "front", "-keyalg", "RSA", "-keystore",
            keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-dname",
            "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1").inheritIO().start();
        // A non-zero keytool exit fails setup before any server starts.
        assertEquals(0, p.waitFor());
        // These properties must be set before anything builds the default SSL context, because the
        // default context reads them once and keeps the result.
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        // The certificate is self-signed, so trusting that certificate alone is enough to accept
        // it.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        inner = InnerServiceStub.export(20880);
        outer = OuterHttpServerStub.start(8090, true, false);
        Main.start(new String[] { "front-ssl.xml" });
    }

    @AfterClass
    public static void stop() {
        Main.stop();
        outer.stop(0);
        inner.unexport();
    }

    @Test
    public void httpsClientReachesTheInnerService() throws Exception {
        for (String text : new String[] { "hello", "again" }) {
            // Two posts in a row to /upper, so the front must serve more than one HTTPS request.
            // For example, "hello" must come back as "HELLO".
            HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:8088/upper").openConnection();
            conn.setDoOutput(true);
            // setDoOutput together with getOutputStream turns the default GET into a POST carrying
            // this body.
            conn.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            assertEquals(200, conn.getResponseCode());
            assertEquals(text.toUpperCase(), new String(IOUtil.readFully(conn.getInputStream()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void innerCallsReachTheOuterHttpsSystem() {
        FrontService front = InnerConsumerStub.refer(20881);
        // The outer stub answers with the path followed by the upper-cased body, so these values
        // show the front posted "world" to /query and to /notice over HTTPS.
        assertEquals("/query WORLD", front.query("world"));
        assertEquals("/notice WORLD", front.notice("world"));
    }
}
