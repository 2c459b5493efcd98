package com.talrinor.remoting.codec.hessian;

/**
 * Hessian 请求
 */
public interface HessianRequest extends HessianMessage {
}
