/*
 * Exchange channel over a Dubbo transport channel. Two-way calls become RequestEx messages tracked
 * by a BusiDefaultFuture, other payloads become one-way RequestEx, and already framed messages
 * pass through unchanged. getOrAddChannel caches one wrapper per connected channel in a channel
 * attribute, and removeChannelIfDisconnected drops it. The closed flag is set only by
 * close(timeout); after that, send and request throw. Attribute, address and handler calls go
 * straight to the wrapped channel.
 */
package com.talrinor.front.dubbo.exchange.asyn;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.talrinor.front.dubbo.exchange.BusiDefaultFuture;
import com.talrinor.front.dubbo.protocol.RequestEx;

import java.net.InetSocketAddress;

/**
 * 传输通道之上的交换通道（Dubbo 的 HeaderExchangeChannel 不公开），请求以 RequestEx 发出，
 * 由 BusiDefaultFuture 等待应答
 */
public final class AsynExchangeChannel implements ExchangeChannel {

    private static final Logger logger      = LoggerFactory.getLogger(AsynExchangeChannel.class);

    /**
     * Attribute key under which the wrapper is cached on the transport channel; the class-name
     * prefix keeps it apart from other attributes.
     */
    private static final String CHANNEL_KEY = AsynExchangeChannel.class.getName() + ".CHANNEL";

    private final Channel       channel;

    /**
     * Volatile because close(timeout) and the senders that check this flag can run on different
     * threads.
     */
    private volatile boolean    closed      = false;

    public AsynExchangeChannel(Channel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("channel == null");
        }
        this.channel = channel;
    }

    /**
     * Returns the cached wrapper or creates one; a null channel gives null.
     */
    public static AsynExchangeChannel getOrAddChannel(Channel ch) {
        if (ch == null) {
            return null;
        }
        AsynExchangeChannel ret = (AsynExchangeChannel) ch.getAttribute(CHANNEL_KEY);
        if (ret == null) {
            ret = new AsynExchangeChannel(ch);
            // A wrapper for an unconnected channel is returned but not stored, so no attribute is
            // left on it, and each such lookup makes a new wrapper.
            if (ch.isConnected()) {
                ch.setAttribute(CHANNEL_KEY, ret);
            }
        }
        return ret;
    }

    public static void removeChannelIfDisconnected(Channel ch) {
        // Only a disconnected channel loses its cached wrapper; a live channel keeps it.
        if (ch != null && !ch.isConnected()) {
            ch.removeAttribute(CHANNEL_KEY);
        }
    }

    public void send(Object message) throws RemotingException {
        // The blocking flag comes from the URL's sent parameter and is false when that parameter
        // is absent.
        send(message, getUrl().getParameter(Constants.SENT_KEY, false));
    }

    public void send(Object message, boolean sent) throws RemotingException {
        if (closed) {
            throw new RemotingException(this.getLocalAddress(), null, "Failed to send message " + message
                                                                      + ", cause: The channel " + this + " is closed!");
        }
        // Request, Response and String pass through as they are. Everything else is wrapped in a
        // one-way RequestEx without the extension-event flag that ChannelClient.extEvent sets.
        if (message instanceof Request || message instanceof Response || message instanceof String) {
            channel.send(message, sent);
        } else {
            RequestEx request = new RequestEx();
            request.setVersion("2.0.0");
            request.setTwoWay(false);
            request.setData(message);
            channel.send(request, sent);
        }
    }

    public ResponseFuture request(Object request) throws RemotingException {
        // The timeout comes from the URL's timeout parameter; Dubbo's default is used when that
        // parameter is missing or not positive.
        return request(request, channel.getUrl().getPositiveParameter(Constants.TIMEOUT_KEY, Constants.DEFAULT_TIMEOUT));
    }

    public ResponseFuture request(Object request, int timeout) throws RemotingException {
        if (closed) {
            throw new RemotingException(this.getLocalAddress(), null, "Failed to send request " + request
                                                                      + ", cause: The channel " + this + " is closed!");
        }
        RequestEx req = new RequestEx();
        req.setVersion("2.0.0");
        req.setTwoWay(true);
        req.setData(request);
        // Created before the send, so it exists by the time any reply can arrive. A failed send
        // cancels it before the exception is rethrown.
        BusiDefaultFuture future = new BusiDefaultFuture(channel, req, timeout);
        try {
            channel.send(req);
        } catch (RemotingException e) {
            future.cancel();
            throw e;
        }
        return future;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        try {
            // Closes the transport at once; any failure is logged rather than thrown.
            channel.close();
        } catch (Throwable e) {
            logger.warn(e.getMessage(), e);
        }
    }

    // graceful close
    public void close(int timeout) {
        if (closed) {
            return;
        }
        // Set before waiting, so no new send or request starts while pending ones drain. A second
        // call returns immediately.
        closed = true;
        // Polls every 10 ms while the channel still has pending futures, for up to timeout ms.
        // With 1000 that is about 100 checks before closing anyway. An interrupt is logged and the
        // wait continues. Zero or a negative timeout closes at once.
        if (timeout > 0) {
            long start = System.currentTimeMillis();
            while (DefaultFuture.hasFuture(channel) && System.currentTimeMillis() - start < timeout) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }
        close();
    }

    public InetSocketAddress getLocalAddress() {
        return channel.getLocalAddress();
    }

    public InetSocketAddress getRemoteAddress() {
        return channel.getRemoteAddress();
    }

    public URL getUrl() {
        return channel.getUrl();
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    public ChannelHandler getChannelHandler() {
        return channel.getChannelHandler();
    }

    public ExchangeHandler getExchangeHandler() {
        // The cast assumes the transport's handler is an ExchangeHandler; any other handler throws
        // ClassCastException.
        return (ExchangeHandler) channel.getChannelHandler();
    }

    public Object getAttribute(String key) {
        return channel.getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        channel.setAttribute(key, value);
    }

    public void removeAttribute(String key) {
        channel.removeAttribute(key);
    }

    public boolean hasAttribute(String key) {
        return channel.hasAttribute(key);
    }

    @Override
    public int hashCode() {
        return channel.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash follow the wrapped channel, so two wrappers of one channel are
        // interchangeable as map keys.
        return obj instanceof AsynExchangeChannel && channel.equals(((AsynExchangeChannel) obj).channel);
    }

    @Override
    public String toString() {
        return channel.toString();
    }
}
