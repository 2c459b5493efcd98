/*
 * HTTP text/plain message whose function code is the request path without its leading '/' and its
 * query string. It marks "notice" requests as notifications and "diy" requests for the custom
 * handler. It marks "fetch" requests as not NIO-capable.
 */
package com.talrinor.front.example;

import com.talrinor.front.message.HttpMessageAbstract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 示例：文本报文，功能码取请求 URI 的路径（去掉开头的 /）。
 * 功能码 notice 是通知，diy 的请求交给自定义处理器，fetch 走阻塞的同步请求器
 */
public class TextMessage extends HttpMessageAbstract {

    public TextMessage() {
    }

    public TextMessage(String requestUri, String text) {
        super(requestUri, "POST", "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    public TextMessage(int code, String text) {
        super(code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    public String getFuncode() {
        // E.g. "/query?x=1" gives "query", and "query" without a slash stays "query".
        String path = getRequestUri().split("\\?")[0];
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public boolean isNotify() {
        return !isRes() && "notice".equals(getFuncode());
    }

    @Override
    public boolean isDiy() {
        return !isRes() && "diy".equals(getFuncode());
    }

    @Override
    public boolean isNioSupported() {
        // Responses are always NIO-capable, and only fetch requests are not.
        return isRes() || !"fetch".equals(getFuncode());
    }

    public Object getBodyObject() {
        return getText();
    }

    public String getText() {
        try {
            return new String(getBodyBinary(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so getText can serve as a plain
            // getter.
            throw new IllegalStateException(e);
        }
    }
}
