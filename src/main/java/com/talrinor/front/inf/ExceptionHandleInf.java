/*
 * Callbacks that receive the failed WrappedMessage, with one method per failure kind: a business
 * error with its code and message, a connection failure, two timeout kinds, and anything else.
 */
package com.talrinor.front.inf;

import com.talrinor.front.message.WrappedMessage;

/**
 * 异常处理接口
 * 
 *
 */
public interface ExceptionHandleInf {
	public void handleBusinessException(WrappedMessage request,
			String errorCode, String errorMsg);

	public void handleConnectException(WrappedMessage request);

	public void handleTimeoutException(WrappedMessage request) ;
	
	public void handleQTimeoutException(WrappedMessage request) ;
	
	//处理未知异常情况
	public void handleDefaultException(WrappedMessage wrp) ;
	
}
