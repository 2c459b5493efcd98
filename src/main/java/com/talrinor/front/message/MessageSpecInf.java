package com.talrinor.front.message;

/**
 * Contract shared by the HTTP, Hessian and plain inner messages. The RPC modes come from RpcInf.
 */
public interface MessageSpecInf extends RpcInf{

	/**
	 * @return 功能码
	 */
	public String getFuncode();
	/**
	 * @return is notification，不需要响应
	 */
	public boolean isNotify();
	/**
	 * <br> 开发者自己解析消息体，获取功能码
	 * @return true 不使用反射规范响应方法签名<br>
	 * 		false 自动反射响应方法签名<br>
	 */
	public boolean isDiy();
	/**
	 * @return is response message ?
	 */
	public boolean isRes();
	/**
	 * @return is supports NIO ?
	 */
	public boolean isNioSupported();
	/**
	 * @return 要发送的消息体对象
	 */
	public Object getBodyObject();

}
