package com.talrinor.front.message;

/**
 * Modes are declared separately for the request and the response.
 */
public interface RpcInf {
	/**
	 * <li>SYNMODE:阻塞
	 * <li>ASYMODE:非阻塞
	 *
	 */
	public enum RPCMODE{
		SYNMODE,ASYMODE
	}
	
	/**
	 * @return 请求消息类型
	 */
	public RPCMODE getReqMode();
	/**
	 * @return 响应消息类型
	 */
	public RPCMODE getResMode();
}
