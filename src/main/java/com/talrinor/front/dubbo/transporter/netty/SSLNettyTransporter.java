/*
 * Transporter registered as nettyssl that binds servers as SSLNettyServer and connects clients as
 * SSLNettyClient, each built from the given URL and handler. BusiHeaderExchanger selects this name
 * when ssl=true and the base transporter is netty.
 */
package com.talrinor.front.dubbo.transporter.netty;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.Client;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.Server;
import com.alibaba.dubbo.remoting.Transporter;

public class SSLNettyTransporter implements  Transporter  {

    public static final String NAME = "nettyssl";
    @Override
    public Server bind(URL url, ChannelHandler handler) throws RemotingException {
        return new SSLNettyServer(url, handler);
    }

    @Override
    public Client connect(URL url, ChannelHandler handler) throws RemotingException {
        return new SSLNettyClient(url, handler);
    }

}
