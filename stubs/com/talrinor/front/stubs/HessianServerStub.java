/*
 * Stand-in for an outer Hessian service: HessianApi served by Hessian's own skeleton over a JDK
 * HTTP server on 127.0.0.1:8090, answering "hessian " + the upper-cased / reversed text.
 */
package com.talrinor.front.stubs;

import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrinor.front.example.HessianApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Serves HessianApi through Hessian's skeleton on every path; each method returns "hessian " plus
 * its upper-cased or reversed argument, and the reply is buffered so its length goes first.
 */
public class HessianServerStub implements HessianApi, HttpHandler {

    private final HessianSkeleton skeleton = new HessianSkeleton(this, HessianApi.class);

    public String upper(String text) {
        return "hessian " + text.toUpperCase();
    }

    public String reverse(String text) {
        return "hessian " + new StringBuilder(text).reverse();
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            skeleton.invoke(exchange.getRequestBody(), reply);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
        exchange.sendResponseHeaders(200, reply.size());
        OutputStream os = exchange.getResponseBody();
        reply.writeTo(os);
        os.close();
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new HessianServerStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8090);
        System.out.println("outer Hessian stub on 127.0.0.1:8090");
    }
}
