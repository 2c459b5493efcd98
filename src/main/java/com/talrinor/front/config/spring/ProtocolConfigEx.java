/*
 * Plain bean of extension protocol settings, with defaults of a long connection, no defender and
 * no keep-alive. The heart name and heartbeat are kept as strings.
 */
package com.talrinor.front.config.spring;

/**
 * 外部协议的扩展配置：报文编解码器、长短连接、长连接守护者及其心跳间隔
 */
public class ProtocolConfigEx {

    // PacketCodec 的 Spring bean 名或 Dubbo 扩展名
    private String codec;

    /**
     * Defaults to a long connection.
     */
    private boolean keepAlive = true;

    // AsyClientDefenderInf 的 Spring bean 名，空串表示没有守护者（URL 参数不能为 null）
    private String heart = "";

    // 心跳间隔（秒），0 表示不发保活
    private String heartbeat = "0";

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getHeart() {
        return heart;
    }

    public void setHeart(String heart) {
        this.heart = heart;
    }

    public String getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(String heartbeat) {
        this.heartbeat = heartbeat;
    }
}
