/*
 * Stream codec contract in which decode returns NEED_MORE_INPUT until a whole message has arrived.
 */
package com.talrinor.front.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public interface VariableHeaderCodec extends PacketCodec
{
	/**
	 * Sentinel compared by identity; it never holds data.
	 */
	public static final Object NEED_MORE_INPUT = new Object();
	Object finishDecode(Object message,boolean isReq);
	
	Object decode(InetSocketAddress remoteAddress,InputStream is,boolean isReq) throws IOException;

    void encode (InetSocketAddress remoteAddress,OutputStream os,Object msg,boolean isReq) throws IOException;
}
