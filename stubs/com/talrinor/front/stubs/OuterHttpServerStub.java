/*
 * Stand-in for the outer HTTP system of the example deployment: a JDK HTTP server on
 * 127.0.0.1:8090 whose answer is computed from the request: "<path> <body in upper case>".
 */
package com.talrinor.front.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.talrinor.commons.util.IOUtil;

public class OuterHttpServerStub implements HttpHandler {

    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(IOUtil.readFully(exchange.getRequestBody()), StandardCharsets.UTF_8);
        byte[] answer = (exchange.getRequestURI().getPath() + " " + body.toUpperCase())
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new OuterHttpServerStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8090);
        System.out.println("outer HTTP stub on 127.0.0.1:8090");
    }
}
