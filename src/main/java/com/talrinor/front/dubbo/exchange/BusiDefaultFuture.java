/*
 * DefaultFuture typed for RequestEx. The parent constructor registers it under the request id.
 * getFuture returns it only when the future registered under that id is this subclass, and null
 * otherwise.
 */
package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.talrinor.front.dubbo.protocol.RequestEx;

/**
 * 业务请求的 Future：登记在 DefaultFuture 中，由同一 id 的 ResponseEx 完成
 */
public class BusiDefaultFuture extends DefaultFuture {

    public BusiDefaultFuture(Channel channel, RequestEx request, int timeout) {
        super(channel, request, timeout);
    }

    public static BusiDefaultFuture getFuture(long id) {
        DefaultFuture future = DefaultFuture.getFuture(id);
        return future instanceof BusiDefaultFuture ? (BusiDefaultFuture) future : null;
    }

    @Override
    public RequestEx getRequest() {
        // The cast holds because the only constructor takes a RequestEx.
        return (RequestEx) super.getRequest();
    }
}
