/*
 * Performs one synchronous server request for a WrappedMessage.
 */
package com.talrinor.front.inf;

import com.talrinor.front.message.WrappedMessage;

/**
 * 同步服务器请求
 * 
 *
 */

public interface SynRequesterInf {
	public void doSynRequest(WrappedMessage r)throws Exception;
}
