package com.talrinor.front.inf;

import java.net.InetSocketAddress;

/**
 * 应该将客户端的各种功能进行抽象，使服务端的功能不仅仅和具体的客户端通信层捆绑在一起。
 * 
 * 
 */
public interface Client {
    /**
     * 得到远程地址
     */
    public InetSocketAddress getRemoteAddress();

    /**
     * 得到本地地址
     */
    public InetSocketAddress getLocalAddress();

    /**
     * 发送对象
     */
    public void send(Object o) throws Exception;

    /**
     * 发送对象
     */
    public void send(Object o, boolean await) throws Exception;

    /**
     * 关闭请求
     */
    public void close();

    /**
     * 关闭请求
     */
    public void close(int timeout);

    /**
     * 是否关闭
     */
    public boolean isClosed();
}
