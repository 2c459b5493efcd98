/*
 * Dubbo protocol for external-system messages. export registers each invoker under its service key
 * and binds at most one exchange server per address. refer opens one exchange client per
 * reference. Both pass their URL through adapt so the business codec and the busi exchanger are
 * used. Incoming calls on any bound server go to requestHandler, which finds the exporter by local
 * port plus the path, version and group attachments of the invocation. destroy closes every bound
 * server after the superclass's own destroy.
 */
package com.talrinor.front.dubbo.protocol;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.remoting.exchange.Exchangers;
import com.alibaba.dubbo.remoting.exchange.support.ExchangeHandlerAdapter;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.AbstractProtocol;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboExporter;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboInvoker;
import com.talrinor.front.dubbo.codec.BusinessCodec;
import com.talrinor.front.dubbo.exchange.BusiHeaderExchanger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 外部系统协议：以 business 编解码器与 header2 交换层收发外部报文。
 * 服务端按 BusiDecodeableRpcInvocation 设置的 path/version/group 把调用交给发布的服务；
 * isserver=false 的发布（OutReferenceBean 的虚拟发布）不监听端口
 */
public class BusinessProtocol extends AbstractProtocol {

    public static final String NAME = BusinessCodec.NAME;

    public static final int DEFAULT_PORT = 9090;

    /**
     * One exchange server per host:port address, so several services exported on one address share
     * a server.
     */
    private final Map<String, ExchangeServer> serverMap = new ConcurrentHashMap<String, ExchangeServer>();

    /**
     * Shared handler passed to every bind and connect in this class.
     */
    private final ExchangeHandler requestHandler = new ExchangeHandlerAdapter() {

        public Object reply(ExchangeChannel channel, Object message) throws RemotingException {
            if (!(message instanceof Invocation)) {
                throw new RemotingException(channel, "Unsupported request: " + message);
            }
            Invocation inv = (Invocation) message;
            // The key uses the local port the request arrived on. A service exported on port 9090
            // is therefore found only through a server on 9090, even if its path, version and
            // group match.
            String key = serviceKey(channel.getLocalAddress().getPort(), inv.getAttachment(Constants.PATH_KEY),
                inv.getAttachment(Constants.VERSION_KEY), inv.getAttachment(Constants.GROUP_KEY));
            Exporter<?> exporter = exporterMap.get(key);
            if (exporter == null) {
                throw new RemotingException(channel, "Not found exported service: " + key + " in "
                                                     + exporterMap.keySet());
            }
            // The caller's address is put in the thread's RpcContext before invoking, so the
            // service can read it.
            RpcContext.getContext().setRemoteAddress(channel.getRemoteAddress());
            return exporter.getInvoker().invoke(inv);
        }
    };

    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    public <T> Exporter<T> export(Invoker<T> invoker) throws RpcException {
        URL url = invoker.getUrl();
        String key = serviceKey(url);
        DubboExporter<T> exporter = new DubboExporter<T>(invoker, key, exporterMap);
        exporterMap.put(key, exporter);
        // Binds only when isserver is true (its default) and this address has no server yet; a
        // second export to the same address reuses the first server.
        if (url.getParameter(Constants.IS_SERVER_KEY, true) && !serverMap.containsKey(url.getAddress())) {
            try {
                serverMap.put(url.getAddress(), Exchangers.bind(adapt(url), requestHandler));
            } catch (RemotingException e) {
                throw new RpcException("Fail to start server(url: " + url + ") " + e.getMessage(), e);
            }
        }
        return exporter;
    }

    public <T> Invoker<T> refer(Class<T> type, URL url) throws RpcException {
        ExchangeClient client;
        try {
            // Each refer opens its own client; references to the same address do not share a
            // connection.
            client = Exchangers.connect(adapt(url), requestHandler);
        } catch (RemotingException e) {
            throw new RpcException("Fail to create remoting client for service(" + url + "): " + e.getMessage(), e);
        }
        // Also registered in invokers, the collection the superclass walks on destroy.
        DubboInvoker<T> invoker = new DubboInvoker<T>(type, url, new ExchangeClient[] { client }, invokers);
        invokers.add(invoker);
        return invoker;
    }

    /**
     * 短连接（protocol.keepAlive=false）不自动重连，每次发送时按需连接，应答后由交换层关闭
     */
    private URL adapt(URL url) {
        url = url.addParameter(Constants.CODEC_KEY, BusinessCodec.NAME)
            .addParameter(Constants.EXCHANGER_KEY, BusiHeaderExchanger.NAME);
        // Example: protocol.keepAlive=false adds reconnect=false and send.reconnect=true. Absence
        // or any other value leaves only the codec and exchanger parameters added.
        if (!url.getParameter("protocol.keepAlive", true)) {
            url = url.addParameter(Constants.RECONNECT_KEY, false).addParameter(Constants.SEND_RECONNECT_KEY, true);
        }
        return url;
    }

    public void destroy() {
        super.destroy();
        // Keys are copied first, so removing entries does not disturb the loop. A close failure is
        // logged, and the remaining servers are still closed.
        for (String key : new ArrayList<String>(serverMap.keySet())) {
            ExchangeServer server = serverMap.remove(key);
            try {
                server.close(getServerShutdownTimeout());
            } catch (Throwable t) {
                logger.warn(t.getMessage(), t);
            }
        }
    }
}
