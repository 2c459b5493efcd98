/*
 * Declares the reader side of the Hessian codec: the API class that types arguments, then the
 * header type, headers, method name, arguments and reply value read from a stream.
 */
package com.talrinor.remoting.codec.hessian;

import java.io.IOException;
import java.util.List;

/**
 * 读取 Hessian 调用与应答
 */
public interface HessianInputIntf {

    void setApiClass(Class<?> apiClass);

    HessianMessage.HeaderType readHeaderType() throws IOException;

    void readHeaders() throws IOException;

    String readMethodName() throws IOException;

    List<Object> readMethodArgs() throws IOException;

    /**
     * 返回应答值；应答是 fault 时抛出它
     */
    Object readReply() throws Throwable;
}
