/*
 * Supplies the long-connection defender that BusiExchangeHandler calls. As a client it builds
 * login, keep-alive and logout frames and judges a login answer by its content. As a server it
 * answers incoming login, logout and keep-alive requests with a frame of the same kind and message
 * id. Frames built here are asynchronous frames carrying "front" as content.
 */
package com.talrinor.front.example;

import com.talrinor.front.inf.AsyClientDefenderInf;
import com.talrinor.front.inf.Client;
import com.talrinor.front.message.MessageSpecInf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 示例：异步报文长连接的守护者。客户端：登录（应答内容 ok 为成功）、保活、登出；
 * 服务端：应答外部客户端的登录、登出与保活
 */
public class FrameDefender implements AsyClientDefenderInf {

    private static final Logger log = LoggerFactory.getLogger(FrameDefender.class);

    public boolean needActive() {
        return true;
    }

    public MessageSpecInf makeActive() {
        return AsyFrameMessage.request('K', "active", "front");
    }

    public boolean needLogin() {
        return true;
    }

    public MessageSpecInf makeLogin() {
        return AsyFrameMessage.request('L', "login", "front");
    }

    public int getLoginDelaySec() {
        // Zero delay, so the login frame is scheduled right after connect.
        return 0;
    }

    public Integer doLoginResp(Client client, MessageSpecInf msg) {
        log.info("login answer from {}: {}", client.getRemoteAddress(), ((FrameMessage) msg).getPayload());
        // Any content other than exactly "ok", including null, counts as a failed login.
        return "ok".equals(((FrameMessage) msg).getPayload()) ? LOGIN_OK : LOGIN_FAIL;
    }

    public boolean needLogout() {
        return true;
    }

    public MessageSpecInf makeLogout() {
        return AsyFrameMessage.request('O', "logout", "front");
    }

    public void doLogoutResp(Client client, MessageSpecInf msg) {
        log.info("logout answer from {}", client.getRemoteAddress());
    }

    public void doLoginReq(Client client, MessageSpecInf msg) {
        // The reply echoes the login content, e.g. "welcome front".
        answer(client, msg, "welcome " + ((FrameMessage) msg).getPayload());
    }

    public void doLogoutReq(Client client, MessageSpecInf msg) {
        answer(client, msg, "bye");
    }

    public void doActiveReq(Client client, MessageSpecInf msg) {
        answer(client, msg, "alive");
    }

    private static void answer(Client client, MessageSpecInf msg, String text) {
        try {
            // The answer keeps the request's kind and message id so the peer can match it. Send
            // failures are only logged, never rethrown.
            client.send(((AsyFrameMessage) msg).answer(text));
        } catch (Exception e) {
            log.error("answer " + msg + " error", e);
        }
    }
}
