package com.talrinor.front.inf;

import com.talrinor.front.message.MessageSpecInf;

/**
 * 异步消息需要实现的接口
 */
public interface AsyMessageSpecInf extends MessageSpecInf{
	public String getMsgId();	//消息id
	public boolean isActive();	//是否是保活消息
	public boolean isAck();	//是否是应答消息
	public boolean needAck();    //是否需要应答
	public MessageSpecInf makeAck(); //生成应答消息
	public boolean isLogin();//是否是登录消息
	public boolean isLogout();//是否是登出消息
	
	/**
	 * For an ack, this is the id of the request it answers. AsyMessageAbstract returns the
	 * message's own getMsgId() by default.
	 */
	public String getRpid();//获取响应对应的请求标识
}
