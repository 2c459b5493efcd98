/*
 * Replaces any argument declared as ResponseCallback with a callback bound to the receiving
 * channel. BusiExchangeHandler.handleRequest later hands it the pending response. When the service
 * calls response(), the value, exception or missing result is packed into an RpcResult and sent on
 * that channel. Other arguments pass through unchanged.
 */
package com.talrinor.front.dubbo.codec;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.talrinor.front.rpc.ResponseCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解码调用参数：ResponseCallback 类型的参数换成本通道上的回调，
 * 它把得到的外部应答（或 closeSource 给出的异常）作为该请求的应答发回
 */
public class CallbackCodec {

    private CallbackCodec() {
    }

    public static Object decodeInvocationArgument(Channel channel, RpcInvocation inv, Class<?>[] pts,
                                                  int paraIndex, Object inObject) {
        // Matching is on the exact declared parameter type, not on subtypes. The decoded inObject
        // is discarded.
        if (ResponseCallback.class.equals(pts[paraIndex])) {
            return new ChannelResponseCallback(channel);
        }
        return inObject;
    }

    /**
     * 待发的应答由交换层在请求交给服务之前设置
     */
    public static class ChannelResponseCallback implements ResponseCallback {

        private static final Logger log = LoggerFactory.getLogger(ChannelResponseCallback.class);

        private final Channel channel;

        /**
         * Volatile because it is set on the request thread and may be read by whichever thread
         * later calls response().
         */
        private volatile Response response;

        ChannelResponseCallback(Channel channel) {
            this.channel = channel;
        }

        public void setResponse(Response response) {
            this.response = response;
        }

        @Override
        public void response(Object obj) {
            // If called before setResponse, the outcome is only logged and dropped, and nothing is
            // sent.
            if (response == null) {
                log.error("outer response error : response is null");
                return;
            }
            RpcResult result = new RpcResult();
            if (obj instanceof Throwable) {
                result.setException((Throwable) obj);
            } else if (obj == null) {
                // Null becomes an exception carrying the request id, so the caller is not answered
                // with an empty value.
                result.setException(new IllegalStateException("no response for request " + response.getId()));
            } else {
                result.setValue(obj);
            }
            response.setResult(result);
            try {
                channel.send(response);
            } catch (RemotingException e) {
                // A send failure reaches the caller of response() as an unchecked exception.
                throw new RuntimeException("send outer response error :", e);
            }
        }
    }
}
