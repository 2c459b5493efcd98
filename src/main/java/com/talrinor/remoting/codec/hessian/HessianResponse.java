/*
 * Adds a reply's outcome to the message: a return value, or a fault with code, message and
 * exception.
 */
package com.talrinor.remoting.codec.hessian;

/**
 * Hessian 应答：返回值或 fault
 */
public interface HessianResponse extends HessianMessage {

    boolean isFault();

    String getFaultCode();

    String getFaultMessage();

    Throwable getException();

    Object getResponse();
}
