/*
 * Both parser-facing factory methods build their response through one protected hook and copy the
 * status line and protocol version onto it. Every response the parser produces therefore has the
 * hook's type.
 */
package com.talrinor.front.codec;

import com.talrinor.front.message.DefaultHttpResponse;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.protocol.HttpContext;

/**
 * Returns DefaultHttpResponse instances so that the parser hands HttpCodec the type it casts to.
 */
public class HttpResponseFactory extends DefaultHttpResponseFactory {

    @Override
    public HttpResponse newHttpResponse(StatusLine statusline, HttpContext context) {
        // The context is ignored; only the status line decides the response's contents.
        DefaultHttpResponse response = newHttpResponse();
        response.setStatusLine(statusline);
        response.setProtocolVersion(statusline.getProtocolVersion());
        return response;
    }

    @Override
    public HttpResponse newHttpResponse(ProtocolVersion ver, int status, HttpContext context) {
        DefaultHttpResponse response = newHttpResponse();
        // The reason phrase comes from the English catalog for the status, e.g. 404 gives "Not
        // Found".
        response.setStatusLine(ver, status, EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH));
        response.setProtocolVersion(ver);
        return response;
    }

    /**
     * Subclasses can override this to supply a different response type.
     */
    protected DefaultHttpResponse newHttpResponse() {
        return new DefaultHttpResponse();
    }
}
