/*
 * Dubbo netty client whose connections start their pipeline with a client-mode SslHandler. It
 * reuses the pipeline wrapper and reflective field access from SSLNettyServer.
 */
package com.talrinor.front.dubbo.transporter.netty;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.transport.netty.NettyClient;

import org.jboss.netty.bootstrap.ClientBootstrap;

/**
 * Dubbo 的 netty 客户端，连接的管道前加客户端模式的 SslHandler；
 * 信任材料来自标准的 javax.net.ssl.* 系统属性
 */
public class SSLNettyClient extends NettyClient {

    public SSLNettyClient(URL url, ChannelHandler handler) throws RemotingException {
        super(url, handler);
    }

    @Override
    protected void doOpen() throws Throwable {
        super.doOpen();
        // bootstrap is a private field of NettyClient. It is read after super.doOpen so that the
        // pipeline factory set there is the one wrapped.
        ClientBootstrap bootstrap = (ClientBootstrap) SSLNettyServer.field(NettyClient.class, "bootstrap").get(this);
        bootstrap.setPipelineFactory(SSLNettyServer.withSsl(bootstrap.getPipelineFactory(), true));
    }
}
