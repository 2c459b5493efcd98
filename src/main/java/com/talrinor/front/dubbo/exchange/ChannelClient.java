/*
 * Adapts a Dubbo transport channel to the front-end Client interface so the long-connection
 * defender can push external messages over it. Request and Response objects go out unchanged.
 * Anything else is wrapped: on the server side as an extension-event ResponseEx carrying the
 * stored id, and on the client side as a one-way extension-event RequestEx. Addresses, close and
 * isClosed go straight to the channel.
 */
package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.RpcResult;
import com.talrinor.front.dubbo.protocol.RequestEx;
import com.talrinor.front.dubbo.protocol.ResponseEx;
import com.talrinor.front.inf.Client;

import java.net.InetSocketAddress;

/**
 * 长连接守护者看到的连接：发送的外部报文作为扩展事件发出，
 * 服务端作为应答（ResponseEx，id 为所应答的请求），客户端作为单向请求（RequestEx）
 */
public class ChannelClient implements Client {

    private final Channel channel;

    private final long    id;

    /**
     * Fixed at construction and read on every send to choose the wrapping; id is used only when
     * this is true.
     */
    private final boolean server;

    public ChannelClient(Channel channel, long id, boolean server) {
        this.channel = channel;
        this.id = id;
        this.server = server;
    }

    public InetSocketAddress getRemoteAddress() {
        return channel.getRemoteAddress();
    }

    public InetSocketAddress getLocalAddress() {
        return channel.getLocalAddress();
    }

    public void send(Object o) throws Exception {
        send(o, false);
    }

    public void send(Object o, boolean await) throws Exception {
        // Exchange-layer messages already have their framing, so they bypass both wrappings.
        if (o instanceof Request || o instanceof Response) {
            channel.send(o, await);
        } else if (server) {
            ResponseEx res = new ResponseEx(id);
            res.setExtEvent(true);
            res.setResult(new RpcResult(o));
            channel.send(res, await);
        } else {
            channel.send(extEvent(o), await);
        }
    }

    /**
     * twoWay=false means no future waits for a reply to this request. The version string is fixed,
     * and the caller's object becomes the request data.
     */
    static RequestEx extEvent(Object msg) {
        RequestEx req = new RequestEx();
        req.setVersion("2.0.0");
        req.setTwoWay(false);
        req.setExtEvent(true);
        req.setData(msg);
        return req;
    }

    public void close() {
        channel.close();
    }

    public void close(int timeout) {
        channel.close(timeout);
    }

    public boolean isClosed() {
        return channel.isClosed();
    }
}
