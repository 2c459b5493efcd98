/*
 * Exchange-layer channel handler that wraps each raw channel as an AsynExchangeChannel for every
 * event and runs AsynExchangeChannel's disconnect cleanup in a finally block afterwards.
 * received() routes by message type: Dubbo events, extension events for the defender, two-way
 * requests answered through handleRequest, one-way data, responses that complete futures, telnet
 * strings and anything else. For clients with a defender it schedules login on connect. After a
 * LOGIN_OK answer it schedules a fixed-rate keep-alive, stored on the channel and cancelled on
 * disconnect. One daemon timer thread, shared by all instances, runs both kinds of task.
 */
package com.talrinor.front.dubbo.exchange;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.spring.extension.SpringExtensionFactory;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.ExecutionException;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.remoting.transport.ChannelHandlerDelegate;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcResult;
import com.talrinor.front.dubbo.codec.CallbackCodec;
import com.talrinor.front.dubbo.exchange.asyn.AsynExchangeChannel;
import com.talrinor.front.dubbo.exchange.asyn.WrapperAsynInvoker;
import com.talrinor.front.dubbo.protocol.RequestEx;
import com.talrinor.front.dubbo.protocol.ResponseEx;
import com.talrinor.front.inf.AsyClientDefenderInf;
import com.talrinor.front.inf.AsyMessageSpecInf;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 与 Dubbo 的 HeaderExchangeHandler 相同的交换层处理，另外：
 * 请求交给服务之前，待发的 ResponseEx 交给 WrapperAsynInvoker 放入 RpcContext，
 * 并交给参数中的通道回调；服务没有给出值也没有异常时，应答留给回调发送。
 * 扩展事件（登录、登出、保活、应答）交给 URL 参数 protocol.heart 指定的长连接守护者：
 * 客户端连接后登录，登录成功后每 protocol.heartbeat 秒保活；服务端的登录、登出、保活请求交给守护者处理
 */
public class BusiExchangeHandler implements ChannelHandlerDelegate {

    private static final Logger log = LoggerFactory.getLogger(BusiExchangeHandler.class);

    /**
     * One daemon thread serves every channel's login and keep-alive tasks, so a slow task delays
     * the others.
     */
    private static final ScheduledExecutorService ACTIVE_TIMER = Executors.newSingleThreadScheduledExecutor(
        new NamedThreadFactory("FrontDefenderActive", true));

    /**
     * Channel attribute holding the keep-alive ScheduledFuture, read back in disconnected to
     * cancel it.
     */
    private static final String ACTIVE_TASK_KEY = "front.defender.active";

    private final ExchangeHandler handler;

    public BusiExchangeHandler(ExchangeHandler handler) {
        // The null check happens once at construction, so later events need none.
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        this.handler = handler;
    }

    public void connected(final Channel channel) throws RemotingException {
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            // The cleanup in finally runs even when the inner handler throws.
            handler.connected(exchangeChannel);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
        final AsyClientDefenderInf defender = getDefender(channel.getUrl());
        // Servers never log in or send keep-alives from here; they only answer through
        // handleExtRequest.
        if (defender == null || isServer(channel.getUrl())) {
            return;
        }
        // Without login, keep-alive starts at once.
        if (!defender.needLogin()) {
            startActive(channel, defender);
            return;
        }
        // Login is sent from the timer after getLoginDelaySec seconds, off the connect thread.
        // Keep-alive then waits for a LOGIN_OK answer in handleExtResponse.
        ACTIVE_TIMER.schedule(new Runnable() {
            public void run() {
                sendExtEvent(channel, defender.makeLogin());
            }
        }, defender.getLoginDelaySec(), TimeUnit.SECONDS);
    }

    public void disconnected(Channel channel) throws RemotingException {
        ScheduledFuture<?> active = (ScheduledFuture<?>) channel.getAttribute(ACTIVE_TASK_KEY);
        if (active != null) {
            // Passing false lets a keep-alive that is already running finish, while no later ones
            // start.
            active.cancel(false);
        }
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            handler.disconnected(exchangeChannel);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
    }

    public void sent(Channel channel, Object message) throws RemotingException {
        try {
            handler.sent(AsynExchangeChannel.getOrAddChannel(channel), message);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
            if (message instanceof Request) {
                // Runs in finally so the future is marked as sent even if the inner handler
                // throws.
                DefaultFuture.sent(channel, (Request) message);
            }
        }
    }

    public void received(Channel channel, Object message) throws RemotingException {
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            if (message instanceof Request) {
                Request request = (Request) message;
                // For Dubbo's own events only the read-only event is acted on, by flagging the
                // channel; other events are dropped.
                if (request.isEvent()) {
                    if (Request.READONLY_EVENT.equals(request.getData())) {
                        channel.setAttribute(Constants.CHANNEL_ATTRIBUTE_READONLY_KEY, Boolean.TRUE);
                    }
                } else if (request instanceof RequestEx && ((RequestEx) request).isExtEvent()) {
                    // Login, logout and keep-alive requests go to the defender and never reach the
                    // inner handler.
                    handleExtRequest(channel, request);
                } else if (request.isTwoWay()) {
                    // Two-way requests get a ResponseEx, either now or later through a callback.
                    handleRequest(channel, exchangeChannel, request);
                } else {
                    // One-way requests pass only their data to the handler, and nothing is sent
                    // back.
                    handler.received(exchangeChannel, request.getData());
                }
            } else if (message instanceof ResponseEx && ((ResponseEx) message).isExtEvent()) {
                // Extension answers are checked before the general Response branch, which would
                // otherwise hand them to futures.
                handleExtResponse(channel, (ResponseEx) message);
            } else if (message instanceof Response) {
                // 短连接：应答之后关闭，下一次调用发送时新建连接
                if (!channel.getUrl().getParameter("protocol.keepAlive", true)) {
                    // The parameter defaults to true, so only an explicit false closes the
                    // channel; the close happens before the future is completed.
                    channel.close();
                }
                // Heartbeat responses complete no future.
                if (!((Response) message).isHeartbeat()) {
                    DefaultFuture.received(channel, (Response) message);
                }
            } else if (message instanceof String) {
                // Strings are telnet commands, and a non-empty reply is echoed back.
                String echo = handler.telnet(channel, (String) message);
                if (echo != null && echo.length() > 0) {
                    channel.send(echo);
                }
            } else {
                handler.received(exchangeChannel, message);
            }
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
    }

    protected void handleRequest(Channel channel, ExchangeChannel exchangeChannel, Request req)
            throws RemotingException {
        // The response reuses the request id and version so the peer's future matches it.
        ResponseEx res = new ResponseEx(req.getId(), req.getVersion());
        // An undecodable request is answered with BAD_REQUEST and the decode failure text, and the
        // service is skipped.
        if (req.isBroken()) {
            Object data = req.getData();
            String msg = data instanceof Throwable ? StringUtils.toString((Throwable) data) : String.valueOf(data);
            res.setErrorMessage("Fail to decode request due to: " + msg);
            res.setStatus(Response.BAD_REQUEST);
            channel.send(res);
            return;
        }
        res.setResult(new RpcResult());
        WrapperAsynInvoker invoker = new WrapperAsynInvoker(channel);
        invoker.setResponse(res);
        // The pending response goes into the thread's RpcContext under ASYN_INVOKER_KEY before
        // reply, so it is there while the service runs.
        RpcContext.getContext().set(WrapperAsynInvoker.ASYN_INVOKER_KEY, invoker);
        if (req.getData() instanceof Invocation) {
            // Each channel callback among the decoded arguments is bound to this same response, so
            // a later response() call sends it under this request id.
            for (Object arg : ((Invocation) req.getData()).getArguments()) {
                if (arg instanceof CallbackCodec.ChannelResponseCallback) {
                    ((CallbackCodec.ChannelResponseCallback) arg).setResponse(res);
                }
            }
        }
        try {
            Object result = handler.reply(exchangeChannel, req.getData());
            // 没有值也没有异常：应答由回调稍后发送
            if (result instanceof Result && ((Result) result).getValue() == null
                && ((Result) result).getException() == null) {
                log.debug("request {} answered later by its callback", req.getId());
                return;
            }
            // A Result with a value or an exception is sent now. Any exception thrown by reply
            // becomes SERVICE_ERROR with its text.
            res.setResult(result);
        } catch (Throwable e) {
            res.setStatus(Response.SERVICE_ERROR);
            res.setErrorMessage(StringUtils.toString(e));
        }
        // Reached for both the normal result and the error, since the deferred case returned
        // earlier.
        channel.send(res);
    }

    /**
     * 服务端：外部客户端的登录、登出、保活请求
     */
    protected void handleExtRequest(Channel channel, Request req) {
        // The defender is looked up from the Spring context on every event.
        AsyClientDefenderInf defender = getDefender(channel.getUrl());
        AsyMessageSpecInf msg = (AsyMessageSpecInf) req.getData();
        // Without a defender the request gets no reply at all.
        if (defender == null) {
            log.warn("ext event {} without defender on {}", msg, channel.getUrl());
            return;
        }
        ChannelClient client = new ChannelClient(channel, req.getId(), true);
        // Login is checked first, then logout, then keep-alive, so a message matching several is
        // handled once, by the first match.
        if (msg.isLogin()) {
            defender.doLoginReq(client, msg);
        } else if (msg.isLogout()) {
            defender.doLogoutReq(client, msg);
        } else if (msg.isActive()) {
            defender.doActiveReq(client, msg);
        } else {
            // Other extension kinds are only logged and get no reply.
            log.debug("ext event {} ignored", msg);
        }
    }

    /**
     * 客户端：外部系统对登录、登出、保活的应答
     */
    protected void handleExtResponse(Channel channel, ResponseEx res) {
        AsyClientDefenderInf defender = getDefender(channel.getUrl());
        // For extension responses the decoded outer message is the response's result.
        AsyMessageSpecInf msg = (AsyMessageSpecInf) res.getResult();
        if (defender == null) {
            log.warn("ext event {} without defender on {}", msg, channel.getUrl());
            return;
        }
        ChannelClient client = new ChannelClient(channel, res.getId(), false);
        if (msg.isLogin()) {
            Integer state = defender.doLoginResp(client, msg);
            log.info("login to {} : {}", channel.getRemoteAddress(), state);
            // Only LOGIN_OK starts keep-alive. Any other state, including null, leaves the
            // connection without one.
            if (AsyClientDefenderInf.LOGIN_OK.equals(state)) {
                startActive(channel, defender);
            }
        } else if (msg.isLogout()) {
            defender.doLogoutResp(client, msg);
        } else {
            // Keep-alive answers end here with a debug log.
            log.debug("ext event {} answered", msg);
        }
    }

    private static void startActive(final Channel channel, final AsyClientDefenderInf defender) {
        // Interval in seconds from the URL; a missing value or 0 means no keep-alive.
        int heartbeat = channel.getUrl().getParameter("protocol.heartbeat", 0);
        if (heartbeat <= 0 || !defender.needActive()) {
            return;
        }
        // The first keep-alive goes out after one interval and then once per interval, e.g.
        // heartbeat 30 gives sends at 30 s, 60 s and so on. The future is stored on the channel
        // for disconnected to cancel.
        channel.setAttribute(ACTIVE_TASK_KEY, ACTIVE_TIMER.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Ticks while disconnected are skipped instead of failing; the task itself is
                // cancelled only by disconnected.
                if (channel.isConnected()) {
                    sendExtEvent(channel, defender.makeActive());
                }
            }
        }, heartbeat, heartbeat, TimeUnit.SECONDS));
    }

    static void sendExtEvent(Channel channel, Object msg) {
        try {
            // Failures are logged and never rethrown, because an exception escaping a fixed-rate
            // task would cancel all its later runs.
            channel.send(ChannelClient.extEvent(msg), true);
        } catch (Throwable t) {
            log.error("send ext event " + msg + " to " + channel.getRemoteAddress() + " error", t);
        }
    }

    /**
     * URL 参数 protocol.heart 是守护者的 Spring bean 名，空串表示没有守护者
     */
    static AsyClientDefenderInf getDefender(URL url) {
        String name = url.getParameter("protocol.heart");
        // An empty or missing name yields null, which disables login and keep-alive.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        // Callers treat a null from the lookup as no defender.
        return new SpringExtensionFactory().getExtension(AsyClientDefenderInf.class, name);
    }

    private static boolean isServer(URL url) {
        // The side comes from the URL's side parameter, and only "provider" counts as a server.
        return "provider".equalsIgnoreCase(url.getParameter(Constants.SIDE_KEY));
    }

    public void caught(Channel channel, Throwable exception) throws RemotingException {
        // A failed dispatch of a two-way, non-heartbeat request is answered with SERVER_ERROR so
        // the caller is not left waiting. Other failures go to the inner handler.
        if (exception instanceof ExecutionException) {
            Object msg = ((ExecutionException) exception).getRequest();
            if (msg instanceof Request) {
                Request req = (Request) msg;
                if (req.isTwoWay() && !req.isHeartbeat()) {
                    Response res = new ResponseEx(req.getId(), req.getVersion());
                    res.setStatus(Response.SERVER_ERROR);
                    res.setErrorMessage(StringUtils.toString(exception));
                    channel.send(res);
                    return;
                }
            }
        }
        ExchangeChannel exchangeChannel = AsynExchangeChannel.getOrAddChannel(channel);
        try {
            handler.caught(exchangeChannel, exception);
        } finally {
            AsynExchangeChannel.removeChannelIfDisconnected(channel);
        }
    }

    public ChannelHandler getHandler() {
        // Only one level of delegation is unwrapped.
        if (handler instanceof ChannelHandlerDelegate) {
            return ((ChannelHandlerDelegate) handler).getHandler();
        }
        return handler;
    }
}
