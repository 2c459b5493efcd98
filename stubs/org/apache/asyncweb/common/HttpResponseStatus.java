/*
 * Stand-in for AsyncWeb's org.apache.asyncweb.common.HttpResponseStatus (AsyncWeb is served by no
 * registry): a status for any code, its reason phrase taken from httpcore's catalog.
 */
package org.apache.asyncweb.common;

import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

public class HttpResponseStatus {

    public static final HttpResponseStatus OK = forId(HttpStatus.SC_OK);

    private final int code;

    private final String description;

    private HttpResponseStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static HttpResponseStatus forId(int code) {
        String reason = code >= 100 && code < 600
                ? EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH) : null;
        return new HttpResponseStatus(code, reason != null ? reason : "Status " + code);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** Malformed requests and server failures end the connection. */
    public boolean forcesConnectionClosure() {
        return code == HttpStatus.SC_BAD_REQUEST || code == HttpStatus.SC_REQUEST_TIMEOUT
                || code == HttpStatus.SC_LENGTH_REQUIRED || code == HttpStatus.SC_REQUEST_TOO_LONG
                || code == HttpStatus.SC_REQUEST_URI_TOO_LONG || code == HttpStatus.SC_NOT_IMPLEMENTED
                || code == HttpStatus.SC_SERVICE_UNAVAILABLE;
    }

    /** 1xx, 204 and 304 carry no body. */
    public boolean allowsMessageBody() {
        return code >= 200 && code != HttpStatus.SC_NO_CONTENT && code != HttpStatus.SC_NOT_MODIFIED;
    }

    @Override
    public String toString() {
        return code + " " + description;
    }
}
