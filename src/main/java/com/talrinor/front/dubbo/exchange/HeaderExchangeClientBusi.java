/*
 * Dubbo header exchange client that sends every request and message through its own
 * AsynExchangeChannel, so outgoing payloads become RequestEx. The superclass still owns connection
 * state and closing. Both close methods first send a logout extension event when the defender for
 * this URL asks for one, then delegate to the superclass.
 */
package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.remoting.Client;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeClient;
import com.talrinor.front.dubbo.exchange.asyn.AsynExchangeChannel;
import com.talrinor.front.inf.AsyClientDefenderInf;

/**
 * Dubbo 的 HeaderExchangeClient，请求与消息经 AsynExchangeChannel 以 RequestEx 发出；
 * 关闭时按长连接守护者的需要登出
 */
public class HeaderExchangeClientBusi extends HeaderExchangeClient {

    private final AsynExchangeChannel channel;

    public HeaderExchangeClientBusi(Client client) {
        super(client);
        // Wraps the same transport client the superclass received, so both layers send on one
        // connection.
        this.channel = new AsynExchangeChannel(client);
    }

    @Override
    public ResponseFuture request(Object request) throws RemotingException {
        return channel.request(request);
    }

    @Override
    public ResponseFuture request(Object request, int timeout) throws RemotingException {
        return channel.request(request, timeout);
    }

    @Override
    public void send(Object message) throws RemotingException {
        channel.send(message);
    }

    @Override
    public void send(Object message, boolean sent) throws RemotingException {
        channel.send(message, sent);
    }

    @Override
    public void close() {
        // The logout has to go out before super.close tears the connection down.
        logout();
        super.close();
    }

    @Override
    public void close(int timeout) {
        logout();
        super.close(timeout);
    }

    /**
     * 关闭长连接之前，守护者需要时先登出
     */
    private void logout() {
        AsyClientDefenderInf defender = BusiExchangeHandler.getDefender(getUrl());
        // Skipped when no defender is registered for this URL, when it needs no logout, or when
        // the connection is already down, since there would be nothing to send it over.
        if (defender != null && defender.needLogout() && isConnected()) {
            BusiExchangeHandler.sendExtEvent(channel, defender.makeLogout());
        }
    }
}
