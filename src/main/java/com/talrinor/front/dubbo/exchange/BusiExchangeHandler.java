package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.ExecutionException;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.remoting.transport.ChannelHandlerDelegate;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcResult;
import com.talrinor.front.dubbo.codec.CallbackCodec;
import com.talrinor.front.dubbo.exchange.asyn.AsynExchangeChannel;
import com.talrinor.front.dubbo.exchange.asyn.WrapperAsynInvoker;
import com.talrinor.front.dubbo.protocol.ResponseEx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 与 Dubbo 的 HeaderExchangeHandler 相同的交换层处理，另外：
 * 请求交给服务之前，待发的 ResponseEx 交给 WrapperAsynInvoker 放入 RpcContext，
 * 并交给参数中的通道回调；服务没有给出值也没有异常时，应答留给回调发送
 */
public class BusiExchangeHandler implements ChannelHandlerDelegate {

    private static final Logger log = LoggerFactory.getLogger(BusiExchangeHandler.class);

    private final ExchangeHandler handler;

    public BusiExchangeHandler(ExchangeHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        this.handler = handler;
    }

    public void connected(Channel channel) throws RemotingException {
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            handler.connected(exchangeChannel);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
    }

    public void disconnected(Channel channel) throws RemotingException {
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            handler.disconnected(exchangeChannel);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
    }

    public void sent(Channel channel, Object message) throws RemotingException {
        try {
            handler.sent(AsynExchangeChannel.getOrAddChannel(channel), message);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
            if (message instanceof Request) {
                DefaultFuture.sent(channel, (Request) message);
            }
        }
    }

    public void received(Channel channel, Object message) throws RemotingException {
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            if (message instanceof Request) {
                Request request = (Request) message;
                if (request.isEvent()) {
                    if (Request.READONLY_EVENT.equals(request.getData())) {
                        channel.setAttribute(Constants.CHANNEL_ATTRIBUTE_READONLY_KEY, Boolean.TRUE);
                    }
                } else if (request.isTwoWay()) {
                    handleRequest(channel, exchangeChannel, request);
                } else {
                    handler.received(exchangeChannel, request.getData());
                }
            } else if (message instanceof Response) {
                if (!((Response) message).isHeartbeat()) {
                    DefaultFuture.received(channel, (Response) message);
                }
            } else if (message instanceof String) {
                String echo = handler.telnet(channel, (String) message);
                if (echo != null && echo.length() > 0) {
                    channel.send(echo);
                }
            } else {
                handler.received(exchangeChannel, message);
            }
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
    }

    protected void handleRequest(Channel channel, ExchangeChannel exchangeChannel, Request req)
            throws RemotingException {
        ResponseEx res = new ResponseEx(req.getId(), req.getVersion());
        if (req.isBroken()) {
            Object data = req.getData();
            String msg = data instanceof Throwable ? StringUtils.toString((Throwable) data) : String.valueOf(data);
            res.setErrorMessage("Fail to decode request due to: " + msg);
            res.setStatus(Response.BAD_REQUEST);
            channel.send(res);
            return;
        }
        res.setResult(new RpcResult());
        WrapperAsynInvoker invoker = new WrapperAsynInvoker(channel);
        invoker.setResponse(res);
        RpcContext.getContext().set(WrapperAsynInvoker.ASYN_INVOKER_KEY, invoker);
        if (req.getData() instanceof Invocation) {
            for (Object arg : ((Invocation) req.getData()).getArguments()) {
                if (arg instanceof CallbackCodec.ChannelResponseCallback) {
                    ((CallbackCodec.ChannelResponseCallback) arg).setResponse(res);
                }
            }
        }
        try {
            Object result = handler.reply(exchangeChannel, req.getData());
            // 没有值也没有异常：应答由回调稍后发送
            if (result instanceof Result && ((Result) result).getValue() == null
                && ((Result) result).getException() == null) {
                log.debug("request {} answered later by its callback", req.getId());
                return;
            }
            res.setResult(result);
        } catch (Throwable e) {
            res.setStatus(Response.SERVICE_ERROR);
            res.setErrorMessage(StringUtils.toString(e));
        }
        channel.send(res);
    }

    public void caught(Channel channel, Throwable exception) throws RemotingException {
        if (exception instanceof ExecutionException) {
            Object msg = ((ExecutionException) exception).getRequest();
            if (msg instanceof Request) {
                Request req = (Request) msg;
                if (req.isTwoWay() && !req.isHeartbeat()) {
                    Response res = new ResponseEx(req.getId(), req.getVersion());
                    res.setStatus(Response.SERVER_ERROR);
                    res.setErrorMessage(StringUtils.toString(exception));
                    channel.send(res);
                    return;
                }
            }
        }
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            handler.caught(exchangeChannel, exception);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
    }

    public ChannelHandler getHandler() {
        if (handler instanceof ChannelHandlerDelegate) {
            return ((ChannelHandlerDelegate) handler).getHandler();
        }
        return handler;
    }
}
