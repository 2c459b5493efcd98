package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.remoting.Client;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeClient;
import com.talrinor.front.dubbo.exchange.asyn.AsynExchangeChannel;

/**
 * Dubbo 的 HeaderExchangeClient，请求与消息经 AsynExchangeChannel 以 RequestEx 发出
 */
public class HeaderExchangeClientBusi extends HeaderExchangeClient {

    private final AsynExchangeChannel channel;

    public HeaderExchangeClientBusi(Client client) {
        super(client);
        this.channel = AsynExchangeChannel.getOrAddChannel(client);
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
}
