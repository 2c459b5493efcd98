/*
 * Base for asynchronous messages that returns neutral defaults for every flag: not an ack,
 * keep-alive, login or logout message, and needing no ack and building none.
 */
package com.talrinor.front.message;

import com.talrinor.front.inf.AsyMessageSpecInf;

/**
 * 异步消息对象的抽象类
 * 
 *
 */
public abstract class AsyMessageAbstract extends SynMessageAbstract implements AsyMessageSpecInf{

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isAck() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isLogin() {
		return false;
	}

	@Override
	public boolean isLogout() {
		return false;
	}
	
	@Override
	public MessageSpecInf makeAck() {
		return null;
	}

	@Override
	public String getRpid() {
		// The response-to-request id defaults to the message's own id.
		return this.getMsgId();
	}
	
	@Override
	public boolean needAck() {
		return false;
	}

}
