/*
 * Dispatches connect, disconnect, receive and error events of a channel onto the shared pool from
 * ExecutorServiceUtil, wrapping each in a ChannelEventRunnable. Sent events run inline on the
 * calling thread. A pool rejection or any other dispatch failure becomes an ExecutionException
 * carrying the message and the channel.
 */
package com.talrinor.front.dubbo.dispather;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.ExecutionException;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.transport.ChannelHandlerDelegate;
import com.alibaba.dubbo.remoting.transport.dispather.ChannelEventRunnable;
import com.alibaba.dubbo.remoting.transport.dispather.ChannelEventRunnable.ChannelState;

/**
 * 与 Dubbo 的 AllChannelHandler 相同地派发所有通道事件，但用 ExecutorServiceUtil 的共享线程池，
 * 短连接不再各自创建线程池
 */
public class AllChannelHandlerEx implements ChannelHandlerDelegate {

    private final ChannelHandler handler;

    /**
     * Kept for getUrl; it is also used at construction to set up the pool.
     */
    private final URL url;

    public AllChannelHandlerEx(ChannelHandler handler, URL url) {
        this.handler = handler;
        this.url = url;
        // 客户端在 OutReferenceBean 初始化共享线程池之前就可能连上，线程池按同样的参数先建起来
        ExecutorServiceUtil.getInstance().init(url);
    }

    public void connected(Channel channel) throws RemotingException {
        execute(new ChannelEventRunnable(channel, handler, ChannelState.CONNECTED), "connect event", channel);
    }

    public void disconnected(Channel channel) throws RemotingException {
        execute(new ChannelEventRunnable(channel, handler, ChannelState.DISCONNECTED), "disconnect event", channel);
    }

    public void sent(Channel channel, Object message) throws RemotingException {
        // Runs on the calling thread without going through the pool.
        handler.sent(channel, message);
    }

    public void received(Channel channel, Object message) throws RemotingException {
        // The message itself is the failure payload, so an ExecutionException from a received
        // request can be answered by the exchange handler's caught().
        execute(new ChannelEventRunnable(channel, handler, ChannelState.RECEIVED, message), message, channel);
    }

    public void caught(Channel channel, Throwable exception) throws RemotingException {
        execute(new ChannelEventRunnable(channel, handler, ChannelState.CAUGHT, exception), "caught event", channel);
    }

    private void execute(Runnable event, Object message, Channel channel) throws ExecutionException {
        try {
            ExecutorServiceUtil.getInstance().getExcutorService().execute(event);
        } catch (Throwable t) {
            throw new ExecutionException(message, channel, getClass() + " error when process event .", t);
        }
    }

    public ChannelHandler getHandler() {
        // Only one level of delegation is unwrapped.
        return handler instanceof ChannelHandlerDelegate ? ((ChannelHandlerDelegate) handler).getHandler() : handler;
    }

    public URL getUrl() {
        return url;
    }
}
