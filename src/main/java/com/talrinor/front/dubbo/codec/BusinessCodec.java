/*
 * Implements a Dubbo Codec for a business protocol whose wire format comes from a PacketCodec
 * named by the channel URL's "protocol.codec" parameter. That codec is either a FixedHeaderCodec
 * (header plus body, handled by a MessageParser) or a VariableHeaderCodec. On encode, consumer
 * RequestEx and provider ResponseEx objects are reduced to a MessageSpecInf and written by that
 * codec. On decode, bytes become a MessageSpecInf, which is wrapped into a RequestEx on the
 * provider side or a ResponseEx on the consumer side. The Dubbo request id is never written to the
 * wire: setId stores it while encoding and getId recovers it while decoding, keyed by message id
 * for asynchronous messages or by a channel attribute otherwise, so a response can only be matched
 * after its request was encoded.
 */
package com.talrinor.front.dubbo.codec;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionFactory;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.io.UnsafeByteArrayInputStream;
import com.alibaba.dubbo.common.utils.Assert;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.spring.extension.SpringExtensionFactory;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Codec;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.talrinor.commons.util.IOUtil;
import com.talrinor.front.codec.FixedHeaderCodec;
import com.talrinor.front.codec.PacketCodec;
import com.talrinor.front.codec.VariableHeaderCodec;
import com.talrinor.front.dubbo.exchange.BusiDefaultFuture;
import com.talrinor.front.dubbo.protocol.RequestEx;
import com.talrinor.front.dubbo.protocol.ResponseEx;
import com.talrinor.front.inf.AsyMessageSpecInf;
import com.talrinor.front.message.MessageSpecInf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessCodec implements Codec {

    private static final Logger                logger       = LoggerFactory
        .getLogger(BusinessCodec.class);

    /**
     * Channel attribute key for the id of the latest synchronous exchange; each setId overwrites
     * it, so a channel holds one such id at a time.
     */
    private static final String                SYN_ID       = "syn_id";
    public static final String                 NAME         = "business";
    // MsgId => request id
    private static final Map<String, Long>     ASYN_MAP     = new ConcurrentHashMap<>();
    // protocol.codec => PacketCodec
    private final Map<String, PacketCodec>     packetCodecMap = new ConcurrentHashMap<>();

    /**
     * Dispatches on the message type; anything other than RequestEx or ResponseEx is rejected.
     */
    @Override
    public void encode(Channel channel, OutputStream output, Object message)
                                                                            throws IOException {

        if (message instanceof RequestEx) { // Consumer
            encodeRequest(channel, output, (RequestEx) message);

        } else if (message instanceof ResponseEx) { // Provider
            encodeResponse(channel, output, (ResponseEx) message);

        } else {
            throw new UnsupportedOperationException(
                new StringBuilder(32).append("Business codec only support encode ")
                    .append(RequestEx.class.getName()).append(" and ")
                    .append(ResponseEx.class.getName()).toString());
        }
    }

    /**
     * Only a single RpcResult is handled; its value must be a MessageSpecInf or null.
     */
    private void encodeResponse(Channel channel, OutputStream output,
                                ResponseEx message) throws IOException {

        // XXX 暂时只支持单个，否则需要 for循环
        RpcResult rpcResult = (RpcResult) message.getResult();

        // The response id is recorded on the channel even when nothing gets written below.
        channel.setAttribute(SYN_ID, message.getId());
        Throwable t = rpcResult.getException();
        boolean isFault = t != null;

        if (isFault) {
            logger.error("service side throw exception ", t);
        }
        MessageSpecInf msi = (MessageSpecInf) rpcResult.getValue();

        // A null value with no exception is the asynchronous case and writes no bytes; a null
        // value with an exception still goes on to encoding.
        if (msi == null && !isFault) {
            return; // 异步的不需要处理
        }
        PacketCodec spc = getStandardPacketCodec(channel.getUrl()); // 从这个端口protocol中兑取
        // On the provider side setId always writes the channel attribute, never the shared MsgId
        // map.
        setId(channel, msi, message.getId());

        if (spc instanceof FixedHeaderCodec) {
            try {

                // 直接编码MessageSpecInf
                output.write(((FixedHeaderCodec) spc).getMessageParser().encode(msi));
            } catch (Exception e) {
                throw new IOException("MessageParser.encode exception:", e);
            }

        } else if (spc instanceof VariableHeaderCodec) {

            ((VariableHeaderCodec) spc).encode(channel.getRemoteAddress(), output,
                isFault ? t : msi, false);
        }

    }

    /**
     * 为编码提供id提供判断支持，如果是异步消息对象，则使用MsgId,否则依据channel.getAttr的方式传递放
     * （MsgId 只有消费方的 getId 取用，服务方不登记）
     */
    protected void setId(Channel channel, MessageSpecInf msi, long rawId) {

        // Only the consumer registers MsgIds; a duplicate MsgId replaces the id stored earlier.
        if (msi instanceof AsyMessageSpecInf && !isServer(channel)) {
            AsyMessageSpecInf amsi = (AsyMessageSpecInf) msi;
            String id = amsi.getMsgId();
            ASYN_MAP.put(id, rawId);
        } else {
            channel.setAttribute(SYN_ID, rawId);
        }
    }

    /**
     * Reverses setId while decoding a response. The MsgId entry is removed, so a second response
     * with the same MsgId throws. The channel attribute is only read, so repeated synchronous
     * responses all get the latest stored id. A RuntimeException thrown here reaches the caller of
     * decode wrapped in IOException.
     */
    protected long getId(Channel channel, MessageSpecInf msi) {

        Assert.notNull(msi, "MessageSpecInf == null");
        if (msi instanceof AsyMessageSpecInf) {
            AsyMessageSpecInf amsi = (AsyMessageSpecInf) msi;
            if (amsi.getMsgId() == null) {
                throw new RuntimeException("AsyMessageInf [" + amsi
                                           + "] must have MsgId ");
            }
            Long id = ASYN_MAP.remove(amsi.getMsgId());
            if (id == null) {
                throw new RuntimeException("AsyMessageInf [" + amsi
                                           + "] isn't have map id on the channel ["
                                           + channel + "] ");
            }
            return id;
        } else {
            Long id = (Long) channel.getAttribute(SYN_ID);
            if (id == null) {
                throw new RuntimeException("Channel [" + channel
                                           + "] isn't have map id");
            }
            return id;
        }
    }

    /**
     * Ext events carry the MessageSpecInf directly. Dubbo calls carry an RpcInvocation whose first
     * argument is the MessageSpecInf.
     */
    private void encodeRequest(Channel channel, OutputStream output,
                               RequestEx request) throws IOException {

        MessageSpecInf msi = null;
        boolean isCallback = false;
        // 来自 ExtEvent
        if (request.isExtEvent()) {
            msi = (MessageSpecInf) request.getData();
        } else {  // 来自 Dubbo服务
            RpcInvocation inv = (RpcInvocation) request.getData();
            if ("callback".equalsIgnoreCase(inv.getInvoker()
                .getUrl().getProtocol())) {
                // A callback-protocol invoker makes the last flag passed to
                // VariableHeaderCodec.encode false; every other request passes true.
                isCallback = true; // 对方已经获取到了ID,否则需要分配Id
            }
            Object[] args = inv.getArguments();
            msi = (MessageSpecInf) args[0];  // XXX 硬编码项目
        }

        // The id must be stored before encoding so that the matching response can be resolved by
        // getId.
        setId(channel, msi, request.getId());
        PacketCodec spc = getStandardPacketCodec(channel.getUrl());

        if (spc instanceof FixedHeaderCodec) {
            try {
                output.write(((FixedHeaderCodec) spc).getMessageParser().encode(
                    msi));
            } catch (Exception e) {
                throw new IOException("MessageParser.encode exception:", e);
            }
        } else if (spc instanceof VariableHeaderCodec) {
            ((VariableHeaderCodec) spc).encode(channel.getRemoteAddress(), output,
                msi, !isCallback);
        }
    }

    /**
     * Resolves the codec by name and caches it per instance. The Spring extension factory is tried
     * first, then the Dubbo SPI loader, and a name neither knows fails the assertion. A missing
     * "protocol.codec" parameter makes the ConcurrentHashMap lookup throw NullPointerException.
     * Concurrent first calls may each resolve the codec and put it.
     */
    protected PacketCodec getStandardPacketCodec(URL url) {
        String headerCodec = url.getParameter("protocol.codec");
        PacketCodec spc = packetCodecMap.get(headerCodec);
        if (spc == null) {
            SpringExtensionFactory extension = (SpringExtensionFactory) ExtensionLoader
                .getExtensionLoader(ExtensionFactory.class).getExtension("spring");
            spc = (PacketCodec) extension.getExtension(PacketCodec.class,
                headerCodec);

            if (spc == null) {
                spc = ExtensionLoader.getExtensionLoader(PacketCodec.class)
                    .getExtension(headerCodec);
            }
            Assert.notNull(spc, "PacketCodec == null");
            packetCodecMap.put(headerCodec, spc);
        }

        return spc;
    }

    /**
     * The bytes are the full frame, header plus body, and are parsed in one call to the
     * MessageParser.
     */
    protected Object decodeBody(Channel channel, InputStream input,
                                FixedHeaderCodec spc, byte[] bodys)
                                                                   throws IOException {

        logger.debug("{} FixedHeader decode body begin ", spc);
        MessageSpecInf msg = null;

        try {
            msg = spc.getMessageParser().decode(bodys);
        } catch (Exception e) {
            logger.error("FixedHeader MessageParse decode exception ", e);
            throw new IOException("MessageParser.decode exception:", e);
        }

        return decodeInner(channel, input, msg);
    }

    protected Object decodeInner(Channel channel, InputStream input,
                                 MessageSpecInf msg) throws IOException {

        // The provider side turns incoming messages into requests; the consumer side turns them
        // into responses.
        if (isServer(channel)) {
            RequestEx req = new RequestEx();
            req.setData(msg);
            req.setVersion("2.0.0");

            // 外部事件直接标记，否则包装为调用
            if (isExtEvent(msg)) {
                req.setExtEvent(true);
            } else {
                BusiDecodeableRpcInvocation inv;
                // With "decode.in.io" absent or true, the invocation is decoded at once on this
                // thread. Otherwise the remaining stream bytes are copied so the invocation can be
                // decoded later.
                if (channel.getUrl()
                    .getParameter(
                        "decode.in.io",
                        true)) {
                    inv = new BusiDecodeableRpcInvocation(channel, req, input);
                    try {
                        inv.decode();
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                } else {

                    inv = new BusiDecodeableRpcInvocation(channel, req,
                        new UnsafeByteArrayInputStream(readMessageData(input)));
                }

                req.setData(inv);
            }
            return req;

        } else {
            //消费方客户端
            long id = getId(channel, msg);
            ResponseEx res = new ResponseEx(id);
            // 只要结构正确反序列化，都是正确的, 后续如果出错处理好了
            // 重点也在设置ID上
            res.setResult(msg);

            if (isExtEvent(msg)) {
                res.setExtEvent(true);
            } else {
                try {
                    BusiDecodeableRpcResult result = new BusiDecodeableRpcResult(channel, res, input,
                        (Invocation) getRequestData(id), (byte) 0);
                    result.decode();

                    res.setResult(result);

                } catch (Throwable t) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Decode response failed: " + t.getMessage(), t);
                    }
                    // bad response
                    res.setStatus(Response.CLIENT_ERROR);
                    res.setErrorMessage(StringUtils.toString(t));
                }
            }
            return res;
        }
    }

    /**
     * The provider side is identified only by the URL parameter side=provider, compared
     * case-insensitively.
     */
    protected boolean isServer(Channel channel) {

        return "provider".equalsIgnoreCase(channel.getUrl().getParameter(
            "side"));
    }

    /**
     * Only AsyMessageSpecInf instances flagged as ack, active, login or logout count as external
     * events.
     */
    private boolean isExtEvent(Object msg) {
        return msg instanceof AsyMessageSpecInf
               && (((AsyMessageSpecInf) msg).isAck()
                   || ((AsyMessageSpecInf) msg).isActive()
                   || ((AsyMessageSpecInf) msg).isLogin() || ((AsyMessageSpecInf) msg)
                       .isLogout());
    }

    /**
     * Both length checks use the byte count available before the header is read. For example, with
     * an 8-byte header, a body length of 20 and 25 bytes available, 25 - 8 = 17 < 20 gives
     * NEED_MORE_INPUT.
     */
    protected Object decodeFixedHeader(Channel channel, InputStream input,
                                       FixedHeaderCodec spc) throws IOException {

        logger.debug("{} decode fixedHead begin", spc);
        int fixHeaderLen = spc.getFixedHeaderLength();
        int size = input.available();
        if (size < fixHeaderLen) {
            return NEED_MORE_INPUT;
        }

        byte header[] = new byte[fixHeaderLen];
        input.read(header);

        int bodyLen = spc.getBodyLen(header);
        // A negative length read from the header is rejected instead of being used to size the
        // array.
        if (bodyLen < 0) {
            throw new IOException("Invalid body length " + bodyLen + " in fixed header");
        }
        if (size - fixHeaderLen < bodyLen) {
            return NEED_MORE_INPUT;

        }

        byte body[] = new byte[bodyLen];
        input.read(body);
        // header + body
        return decodeBody(channel, input, spc, IOUtil.joinBytes(header, body));
    }

    /**
     * Picks the path from the URL's packet codec: variable-header codecs decode themselves, and
     * any other codec is cast to FixedHeaderCodec. Every failure, including a ClassCastException
     * from that cast, is logged and rethrown as IOException.
     */
    @Override
    public Object decode(Channel channel, InputStream input) throws IOException {

        try {
            PacketCodec packCodec = getStandardPacketCodec(channel.getUrl());
            if (packCodec instanceof VariableHeaderCodec) {
                return variableDecode(channel, input,
                    (VariableHeaderCodec) packCodec);
            } else {
                FixedHeaderCodec spc = (FixedHeaderCodec) packCodec;

                return decodeFixedHeader(channel, input, spc);
            }

        } catch (Throwable throwable) {
            logger.error("Business Codec error ", throwable);
            throw new IOException("Business Codec error", throwable);
        }

    }

    private Object variableDecode(Channel channel, InputStream input,
                                  VariableHeaderCodec codec) throws IOException {

        Object ret = codec.decode(channel.getRemoteAddress(), input, isServer(channel));

        // A null from the codec is passed through unchanged.
        if (ret == null) { // NULL =》 绝对没有意义，重要状态一定要是 FLAG
            return null;
        }
        // The codec's own NEED_MORE_INPUT marker is mapped to Dubbo's Codec.NEED_MORE_INPUT.
        if (ret == VariableHeaderCodec.NEED_MORE_INPUT) {
            return NEED_MORE_INPUT;
        }

        return decodeInner(channel, input, (MessageSpecInf) ret);

    }

    protected Object getRequestData(long id) {

        BusiDefaultFuture future = BusiDefaultFuture.getFuture(id);
        if (future == null)
            return null;
        RequestEx req = future.getRequest();
        if (req == null)
            return null;
        return req.getData();
    }

    /**
     * Copies however many bytes the stream reports as available, or returns an empty array when
     * none are.
     */
    private byte[] readMessageData(InputStream is) throws IOException {
        if (is.available() > 0) {
            byte[] result = new byte[is.available()];
            is.read(result);
            return result;
        }
        return new byte[0];
    }
}
