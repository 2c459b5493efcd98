/*
 * Stand-in for the outer HTTP system of the example deployment: a JDK HTTP server on
 * 127.0.0.1:8090 whose answer is computed from the request: "<path> <body in upper case>".
 * Usage: OuterHttpServerStub [https] [close]   (HTTPS with the javax.net.ssl.* key material;
 * "Connection: close" on every answer)
 */
package com.talrinor.front.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import com.talrinor.commons.util.IOUtil;

/**
 * Every request on any path, whatever its method, gets 200 and "<path> <BODY>" as text/plain, with
 * the body read as UTF-8; with https the server takes SSLContext.getDefault(), so its keys come
 * from the javax.net.ssl system properties.
 */
public class OuterHttpServerStub implements HttpHandler {

    private final boolean closeEach;

    public OuterHttpServerStub(boolean closeEach) {
        this.closeEach = closeEach;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(IOUtil.readFully(exchange.getRequestBody()), StandardCharsets.UTF_8);
        byte[] answer = (exchange.getRequestURI().getPath() + " " + body.toUpperCase())
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        if (closeEach) {
            exchange.getResponseHeaders().set("Connection", "close");
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, false, false);
    }

    public static HttpServer start(int port, boolean https, boolean closeEach) throws IOException {
        InetSocketAddress address = new InetSocketAddress(port);
        HttpServer server;
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            try {
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", new OuterHttpServerStub(closeEach));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        List<String> options = Arrays.asList(args);
        start(8090, options.contains("https"), options.contains("close"));
        System.out.println("outer HTTP stub on 127.0.0.1:8090 " + options);
    }
}
