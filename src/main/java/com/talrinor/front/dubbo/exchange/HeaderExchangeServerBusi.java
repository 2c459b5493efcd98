/*
 * Dubbo header exchange server whose channel lookups return AsynExchangeChannel wrappers instead
 * of the default exchange channels. As a result, messages sent through them are framed as
 * RequestEx.
 */
package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.Server;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeServer;
import com.talrinor.front.dubbo.exchange.asyn.AsynExchangeChannel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Dubbo 的 HeaderExchangeServer，其连接的交换通道是 AsynExchangeChannel
 */
public class HeaderExchangeServerBusi extends HeaderExchangeServer {

    public HeaderExchangeServerBusi(Server server) {
        super(server);
    }

    @Override
    public Collection<ExchangeChannel> getExchangeChannels() {
        // A fresh list is built on every call, but the wrappers in it are cached per transport
        // channel by getOrAddChannel.
        Collection<ExchangeChannel> exchangeChannels = new ArrayList<ExchangeChannel>();
        for (Channel channel : getServer().getChannels()) {
            exchangeChannels.add(AsynExchangeChannel.getOrAddChannel(channel));
        }
        return exchangeChannels;
    }

    @Override
    public ExchangeChannel getExchangeChannel(InetSocketAddress remoteAddress) {
        // If the server has no channel for this address, getOrAddChannel receives null and returns
        // null.
        return AsynExchangeChannel.getOrAddChannel(getServer().getChannel(remoteAddress));
    }
}
