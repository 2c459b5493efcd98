package com.talrinor.remoting.codec.hessian;

import java.util.List;

/**
 * Hessian 调用报文：头类型、方法名与参数
 */
public interface HessianMessage {

    /**
     * CALL_1_REPLY_1: Hessian 1 调用与应答；CALL_1_REPLY_2: Hessian 1 调用，Hessian 2 应答；HESSIAN_2: Hessian 2
     */
    enum HeaderType {
        CALL_1_REPLY_1, CALL_1_REPLY_2, HESSIAN_2
    }

    HeaderType getHeaderType();

    String getMethodName();

    List<Object> getArgs();
}
