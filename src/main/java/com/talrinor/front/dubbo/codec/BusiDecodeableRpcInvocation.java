/*
 * Builds the provider-side Dubbo invocation for an already parsed business message instead of
 * deserializing it from the stream. The constructor keeps the RequestEx, and decode takes routing
 * data from the channel URL. It copies the dubbo, path, version, interface and group parameters
 * into attachments and takes the first name in the URL's methods list. It then sets two arguments:
 * the request data, and a ResponseCallback slot passed through CallbackCodec.
 */
package com.talrinor.front.dubbo.codec;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.talrinor.front.dubbo.protocol.RequestEx;
import com.talrinor.front.rpc.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BusiDecodeableRpcInvocation extends DecodeableRpcInvocation {

    private static final Logger log = LoggerFactory
        .getLogger(BusiDecodeableRpcInvocation.class);

    private RequestEx       request;

    public BusiDecodeableRpcInvocation(Channel channel, RequestEx request,
                                       InputStream is) {
        // Serialization id 0 is handed to the parent, but the decode below never reads the input
        // stream.
        super(channel, request, is, (byte) 0);
        this.request = request;
    }

    /**
     * Dubbo 序列化的数据是 dataInput， 我们的数据都是自定义的字节数组，无法在序列堆字节做任何事情
     * 所以这里的 decode方法就废话了，事先传进来的就是 Object obj；
     * 做了个简单的 假映射关系，注册到本调用上下文中，据此调用本地服务
     */
    public Object decode(Channel channel, InputStream input) throws IOException {

        // url 是 服务端暴露 的地址
        URL url = channel.getUrl();
        setAttachment("dubbo",
            url.getParameter("dubbo"));
        setAttachment("path", url.getPath());
        setAttachment("version",
            url.getParameter("version"));
        setAttachment("interface",
            url.getParameter("interface"));
        setAttachment("group", url.getParameter("group"));
        // For example, "methods=onMessage,onEvent" gives "onMessage"; if the parameter is missing,
        // split fails before the try block, so that error is not wrapped in IOException.
        setMethodName(url.getParameter("methods").split(",")[0]);

        try {
            // The second slot starts as null and takes whatever CallbackCodec returns for the
            // ResponseCallback parameter type at index 1.
            Object[] args = { request.getData(), null };
            Class<?>[] pts = { request.getData().getClass(), ResponseCallback.class };
            setParameterTypes(pts);
            Map<String, String> attachment = getAttachments();
            // Falls back to an empty map so the attachments set later are never null.
            if (attachment == null) {
                attachment = new HashMap<>();
            }
            setAttachments(attachment);

            // Each argument is paired with the parameter type at the same index in pts.
            for (int i = 0; i < args.length; i++) {
                args[i] = CallbackCodec.decodeInvocationArgument(channel, this, pts, i,
                    args[i]);
            }

            // 设置入参
            setArguments(args);
            return this;

        } catch (Exception e) {
            throw new IOException(
                StringUtils.toString("Read invocation data failed.", e));
        }
    }
}
