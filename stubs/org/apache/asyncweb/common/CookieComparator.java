/*
 * Stand-in for AsyncWeb's org.apache.asyncweb.common.CookieComparator (AsyncWeb is served by no
 * registry): cookies are the same when name, path and domain are.
 */
package org.apache.asyncweb.common;

import java.util.Comparator;

public class CookieComparator implements Comparator<Cookie> {

    public static final CookieComparator INSTANCE = new CookieComparator();

    public int compare(Cookie a, Cookie b) {
        int ret = compare(a.getName(), b.getName());
        if (ret == 0) {
            ret = compare(a.getPath(), b.getPath());
        }
        return ret != 0 ? ret : compare(a.getDomain(), b.getDomain());
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
