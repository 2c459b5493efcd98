/*
 * Extends FrameMessage with a kind letter and a message id, so that asynchronous answers can be
 * matched to their requests. request() draws new ids from one shared counter. answer() keeps the
 * kind and id and turns the frame into a response. The AsyMessageSpecInf queries classify a frame
 * by its kind: 'K' is keep-alive, 'L' is login and 'O' is logout. Acknowledgements are switched
 * off.
 */
package com.talrinor.front.example;

import com.talrinor.front.inf.AsyMessageSpecInf;
import com.talrinor.front.message.MessageSpecInf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 示例：异步的定长头报文，按报文 id 匹配应答。类型字母：Q 业务、L 登录、O 登出、K 保活，
 * 大写是请求，小写是应答；体：报文id|功能码|内容
 */
public class AsyFrameMessage extends FrameMessage implements AsyMessageSpecInf {

    /**
     * Shared by every instance, so ids such as "f1", "f2" never repeat while the class is loaded.
     */
    private static final AtomicLong IDS = new AtomicLong();

    private final char kind;
    private final String msgId;

    public AsyFrameMessage(char kind, boolean answer, String msgId, String funcode, String payload) {
        super(answer, funcode, payload);
        this.kind = kind;
        this.msgId = msgId;
    }

    /** 新报文 id 的请求 */
    public static AsyFrameMessage request(char kind, String funcode, String payload) {
        return new AsyFrameMessage(kind, false, "f" + IDS.incrementAndGet(), funcode, payload);
    }

    @Override
    public AsyFrameMessage answer(String text) {
        return new AsyFrameMessage(kind, true, msgId, getFuncode(), text);
    }

    public char getKind() {
        return kind;
    }

    public String getMsgId() {
        return msgId;
    }

    public boolean isActive() {
        return kind == 'K';
    }

    public boolean isAck() {
        return false;
    }

    public boolean needAck() {
        return false;
    }

    public MessageSpecInf makeAck() {
        return null;
    }

    public boolean isLogin() {
        return kind == 'L';
    }

    public boolean isLogout() {
        return kind == 'O';
    }

    /**
     * The reply correlation id is the message id, which answer() carries over unchanged.
     */
    public String getRpid() {
        return msgId;
    }
}
