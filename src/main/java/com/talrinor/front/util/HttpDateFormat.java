/*
 * Static helper that returns the current time formatted for HTTP headers from one shared
 * HttpDateGenerator; the private constructor blocks instances.
 */
package com.talrinor.front.util;

import org.apache.http.protocol.HttpDateGenerator;

/**
 * HTTP 头中使用的 RFC 1123 日期
 */
public class HttpDateFormat {

    private static final HttpDateGenerator GENERATOR = new HttpDateGenerator();

    private HttpDateFormat() {
    }

    public static String getCurrentHttpDate() {
        return GENERATOR.getCurrentDate();
    }
}
