/*
 * Non-blocking entry for outer requests: the message is forwarded, and the reply arrives later
 * through the callback.
 */
package com.talrinor.front.rpc;

import com.talrinor.front.message.MessageSpecInf;

public interface CommonVirtualOuterBusiness {

	/**
	 * 运行不包含任何异常定义   此实现是非阻塞模式的接口，将请求转发，由后台线程处理返回值
	 */
	public void call(MessageSpecInf msg, ResponseCallback cb);
}
