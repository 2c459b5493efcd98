/*
 * Registers under the name allEx a dispatcher that wraps each channel handler it receives,
 * together with its URL, in an AllChannelHandlerEx.
 */
package com.talrinor.front.dubbo.dispather;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.Dispather;

public class AllDispatherEx implements Dispather {

    public static final String NAME = "allEx";
    
    public ChannelHandler dispath(ChannelHandler handler, URL url) {
        return new AllChannelHandlerEx(handler, url);
    }
}
