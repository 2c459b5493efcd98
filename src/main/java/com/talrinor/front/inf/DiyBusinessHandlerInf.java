package com.talrinor.front.inf;

import com.talrinor.front.message.WrappedMessage;

/**
 * 前置级别短连接自定义接口，用于添加个性化的请求响应处理逻辑
 * 
 *
 */
public interface DiyBusinessHandlerInf {
	//前置短连接请求参数处理
	void processRequest(WrappedMessage request)throws Exception;
	
	//前置短连接响应参数处理
	void processResponse(WrappedMessage request)throws Exception;
	
	
}
