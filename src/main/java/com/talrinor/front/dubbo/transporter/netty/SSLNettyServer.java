/*
 * Dubbo netty server whose accepted connections start their pipeline with a server-mode
 * SslHandler. After the superclass binds, doOpen reads the bound channel by reflection and
 * replaces the pipeline factory in its config with one that wraps the original. SSLNettyClient
 * reuses the field and withSsl helpers for the client side.
 */
package com.talrinor.front.dubbo.transporter.netty;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.transport.netty.NettyServer;

import java.lang.reflect.Field;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelConfig;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Dubbo 的 netty 服务端，每个连接的管道前加 SslHandler。
 * 密钥与信任材料来自标准的 javax.net.ssl.* 系统属性（SSLContext.getDefault()）
 */
public class SSLNettyServer extends NettyServer {

    public SSLNettyServer(URL url, ChannelHandler handler) throws RemotingException {
        super(url, handler);
    }

    @Override
    protected void doOpen() throws Throwable {
        super.doOpen();
        // NettyServer 不公开已绑定的通道，其子连接的管道工厂在通道配置中
        ChannelConfig config = ((Channel) field(NettyServer.class, "channel").get(this)).getConfig();
        // Only connections accepted after this replacement get the SSL handler.
        config.setPipelineFactory(withSsl(config.getPipelineFactory(), false));
    }

    static Field field(Class<?> clazz, String name) throws NoSuchFieldException {
        // getDeclaredField searches only the given class, not its superclasses, so callers pass
        // the declaring Dubbo class. setAccessible lets private fields be read.
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static ChannelPipelineFactory withSsl(final ChannelPipelineFactory factory, final boolean clientMode) {
        return new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                // A new engine for every connection, because an SSLEngine holds the state of a
                // single session.
                SSLEngine engine = SSLContext.getDefault().createSSLEngine();
                engine.setUseClientMode(clientMode);
                ChannelPipeline pipeline = factory.getPipeline();
                // Added first, so inbound bytes are decrypted before any handler from the original
                // pipeline sees them, and outbound bytes are encrypted after all of them.
                pipeline.addFirst("ssl", new SslHandler(engine));
                return pipeline;
            }
        };
    }
}
