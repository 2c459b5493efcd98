/*
 * Three single-string calls exposed to inner callers, each forwarded outward.
 */
package com.talrinor.front.example;

/**
 * 示例：InServiceBean 向内部发布的接口，每次调用转发到外部 HTTP 系统
 */
public interface FrontService {

    String query(String text);

    String notice(String text);

    String fetch(String text);
}
