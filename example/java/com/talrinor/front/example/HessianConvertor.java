/*
 * Converts between Hessian call objects and inner values. An incoming call yields its first
 * argument and an incoming answer yields its return value. A service result or thrown exception
 * becomes the response to the original call. Query and notice become upper and reverse calls on
 * the "/hessian" path.
 */
package com.talrinor.front.example;

import com.talrinor.front.adapter.InnerToOuter;
import com.talrinor.front.adapter.OuterToInner;
import com.talrinor.front.message.InnerHessianRequest;
import com.talrinor.front.message.InnerHessianResponse;
import com.talrinor.front.message.MessageSpecInf;

/**
 * 示例：Hessian 报文与内部参数之间的转换
 */
public class HessianConvertor {

    /** 外部 Hessian 调用转换为内部参数（示例的方法只有一个参数），外部 Hessian 应答转换为其返回值 */
    @OuterToInner
    public Object toInner(MessageSpecInf outer) {
        if (outer instanceof InnerHessianRequest) {
            // Only the first argument is taken, and any further arguments are dropped.
            return ((InnerHessianRequest) outer).getArgs().get(0);
        }
        // Anything that is not a request is cast to a response.
        return ((InnerHessianResponse) outer).getResponse();
    }

    /** 内部服务的返回值（或异常）转换为应答，头类型与调用相同 */
    @InnerToOuter
    public InnerHessianResponse toOuter(InnerHessianRequest request, Object result) {
        InnerHessianResponse response = new InnerHessianResponse(request);
        // A Throwable result becomes a fault named by the exception's simple class name, with its
        // message, instead of a normal value.
        if (result instanceof Throwable) {
            Throwable t = (Throwable) result;
            response.setFault(t.getClass().getSimpleName(), t.getMessage(), t);
        } else {
            response.setResponse(result);
        }
        return response;
    }

    /** FrontService.query 转换为外部 Hessian 服务的 upper 调用 */
    public InnerHessianRequest toUpperCall(String text) {
        return call("upper", text);
    }

    /** FrontService.notice 转换为外部 Hessian 服务的 reverse 调用 */
    public InnerHessianRequest toReverseCall(String text) {
        return call("reverse", text);
    }

    private InnerHessianRequest call(String method, String text) {
        InnerHessianRequest request = new InnerHessianRequest(method, text);
        // Both calls go to the same request URI.
        request.setRequestUri("/hessian");
        return request;
    }
}
