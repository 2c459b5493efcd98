/*
 * Stand-in for AsyncWeb's org.apache.asyncweb.common.Cookie (AsyncWeb is served by no registry):
 * the fields CookieComparator tells cookies apart by.
 */
package org.apache.asyncweb.common;

public interface Cookie {

    String getName();

    String getPath();

    String getDomain();
}
