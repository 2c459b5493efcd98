/*
 * Stand-in for AsyncWeb's org.apache.asyncweb.common.HttpMethod (AsyncWeb is served by no
 * registry): only the constant the front uses.
 */
package org.apache.asyncweb.common;

public enum HttpMethod {
    POST
}
