/*
 * Builds Dubbo exchange clients and servers, registered as header2. Each connect or bind first
 * rewrites the URL for SSL. It then wraps the given handler in a BusiExchangeHandler, and wraps
 * the resulting transport client or server in the Busi header-exchange client or server.
 */
package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.Transporter;
import com.alibaba.dubbo.remoting.Transporters;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.remoting.exchange.Exchanger;

public class BusiHeaderExchanger implements Exchanger {

    public static final String NAME = "header2";

    @Override
    public ExchangeClient connect(URL url, ExchangeHandler handler)
            throws RemotingException {
        url = transportAdapt(url, true);
        return new HeaderExchangeClientBusi(Transporters.connect(url, new ChannelHandler[] {

        new BusiExchangeHandler(handler) }));
    }

    @Override
    public ExchangeServer bind(URL url, ExchangeHandler handler)
            throws RemotingException {
        url = transportAdapt(url, false);
        return new HeaderExchangeServerBusi(Transporters.bind(url, new ChannelHandler[] {

        new BusiExchangeHandler(handler) }));
    }

    /**
     * When the ssl parameter is true (case ignored), picks the transporter parameter, else the
     * client or server parameter for this side, else the default Transporter extension name. It
     * strips those three keys and sets transporter to that name plus "ssl"; for example,
     * transporter=netty becomes transporter=nettyssl. Any other ssl value leaves the URL
     * unchanged.
     */
    private URL transportAdapt(URL url, boolean isClient) {
        String ssl = url.getParameter("ssl", "false");
        if (ssl.equalsIgnoreCase("true")) {
            String finalTransporter = null;
            String transporter = url.getParameter("transporter");
            String type =
                    isClient ? url.getParameter("client") : url.getParameter("server");
            String def =
                    ExtensionLoader.getExtensionLoader(Transporter.class)
                            .getDefaultExtensionName();
            if (transporter != null) {
                finalTransporter = transporter;
            } else if (type != null) {
                finalTransporter = type;
            } else {
                finalTransporter = def;
            }
            return url.removeParameter("transporter").removeParameter("client")
                    .removeParameter("server").addParameter("transporter", finalTransporter + "ssl");
        }
        return url;
    }
}
