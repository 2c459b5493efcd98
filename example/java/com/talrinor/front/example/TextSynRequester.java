/*
 * Sends a TextMessage by POST over HttpURLConnection to baseUrl plus its request URI and blocks
 * for the reply. It then replaces the wrapped message's outer message with one carrying the status
 * code and the UTF-8 body.
 */
package com.talrinor.front.example;

import com.talrinor.commons.util.IOUtil;
import com.talrinor.front.inf.SynRequesterInf;
import com.talrinor.front.message.WrappedMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 示例：阻塞的同步请求器，以 HttpURLConnection 把 TextMessage 发给外部 HTTP 系统，应答放回包装消息
 */
public class TextSynRequester implements SynRequesterInf {

    /**
     * Must be set before the first request; it is prefixed to each request URI.
     */
    private String baseUrl;

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void doSynRequest(WrappedMessage r) throws Exception {
        TextMessage request = (TextMessage) r.getOuterMsg();
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + request.getRequestUri()).openConnection();
        // Enabling output makes HttpURLConnection send the request as a POST with a body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", request.getContentType());
        conn.getOutputStream().write(request.getBodyBinary());
        // Statuses of 400 and up carry their body on the error stream, and reading getInputStream
        // there would throw.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try {
            // Error statuses still become a TextMessage, so the caller sees the code instead of an
            // exception.
            r.setOuterMsg(new TextMessage(conn.getResponseCode(), new String(IOUtil.readFully(in), "UTF-8")));
        } finally {
            in.close();
        }
    }
}
