/*
 * RPC result whose decode skips the byte stream and takes the result already stored on the
 * response as its value. The outer message decoded earlier therefore becomes the call's return
 * value.
 */
package com.talrinor.front.dubbo.codec;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * 解码后的 ResponseEx 的结果：外部报文已由 PacketCodec 解出并放在应答中，这里不再读取字节流，
 * 直接把它作为调用的返回值
 */
public class BusiDecodeableRpcResult extends DecodeableRpcResult {

    private final Response response;

    public BusiDecodeableRpcResult(Channel channel, Response response, InputStream is,
                                   Invocation invocation, byte id) {
        super(channel, response, is, invocation, id);
        this.response = response;
    }

    @Override
    public Object decode(Channel channel, InputStream input) throws IOException {
        // The input stream is left unread, so it holds no further bytes for this result.
        setValue(response.getResult());
        return this;
    }
}
