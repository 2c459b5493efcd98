/*
 * Converts between a MessageSpecInf and its wire bytes, in both directions.
 */
package com.talrinor.front.inf;

import com.talrinor.front.message.MessageSpecInf;

/**
 * 消息解析接口
 * 
 *
 */
public interface MessageParserInf {
	public byte[] encode(MessageSpecInf msg) throws Exception;// 编码

	public MessageSpecInf decode(byte[] bytes) throws Exception;// 解码
}
