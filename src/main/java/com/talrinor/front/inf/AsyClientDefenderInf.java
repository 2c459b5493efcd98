/*
 * Defines the callbacks an asynchronous long-connection client uses for keep-alive, login and
 * logout. Each needXxx check pairs with a makeXxx that builds the outgoing message, and the
 * doXxxResp and doXxxReq methods handle replies and requests arriving on a Client.
 */
package com.talrinor.front.inf;

import com.talrinor.front.message.MessageSpecInf;

/**
 * 异步长连接客户端的保活、登录与登出处理
 */
public interface AsyClientDefenderInf {
	//登录状态
	public static final  Integer LOGIN_FAIL = 0;
	public static final  Integer LOGIN_CONTINUE = 1;
	public static final  Integer LOGIN_OK = 2;
	
	public boolean needActive();  //保活
	public MessageSpecInf makeActive(); //保活
	
	public boolean needLogin();   //登录
	public MessageSpecInf makeLogin();	//登录
	public int getLoginDelaySec();	//登录

	/**
	 * The returned value is compared against the three login status constants declared above.
	 */
	public Integer doLoginResp(Client client,MessageSpecInf msg);//登录
	public boolean needLogout();	//登出
	public MessageSpecInf makeLogout(); 	//登出
	public void doLogoutResp(Client client,MessageSpecInf msg);//登出
	
	public void doLoginReq(Client client, MessageSpecInf msg); 	//登录请求处理
	public void doLogoutReq(Client client, MessageSpecInf msg); 	//登出请求处理
	public void doActiveReq(Client client, MessageSpecInf msg); 	//保活请求处理
}
