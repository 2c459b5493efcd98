/*
 * Resolves return codes, return messages and business class names from a Spring MessageSource. A
 * static instance is published by init, which must run before getInstance; otherwise getInstance
 * throws. When a code lookup with a null default finds nothing, it tries RetCode.Inner.Default and
 * then 1600. When a message lookup finds nothing, it uses RetMsg.Default and then an empty string.
 */
package com.talrinor.front.util;

import org.springframework.context.MessageSource;

/**
 * 此处负责
 * 1）异常返回码在前置机的映射处理，如果系统间接口返回错误直接反馈给静态资源的情况下，使用此类管理起来
 * 2）实现转发的类（服务提供者)
 * 3）返回消息对应于那个业务提供者的Map配置
 * 
 *
 */
public class MappingMgr {
	private MessageSource messageSource;
	/**
	 * Set only by init, so if several beans are initialised, the last one wins.
	 */
	static MappingMgr instance;
	
	public String getRetcode(String key){
		// With an empty default, a missing key returns an empty string, not the default code.
		return getRetcode(key, "");
	}
	
	public void init(){
		instance = this;
	}
	
	public static MappingMgr getInstance(){
		if(instance == null){
			throw new RuntimeException("spring continar not init MappingMgr bean");
		}
		return instance;
	}
	
	public String getDefRetcode(){
		return getRetcode("RetCode.Inner.Default", "1600");
	}
	
	public String getTimeoutRetcode(){
		String result = getRetcode("RetCode.Inner.Timeout", null);
		if(result == null){
			result = getDefRetcode();
		}
		return result;
	}
	
	/**
	 * Example: if key and def are both null-valued, RetCode.Inner.Default is tried next, which
	 * gives 1600 when that key is also missing.
	 */
	public String getRetcode(String key, String def){
		String sval = get(key, def);
		if(sval == null){
			sval = get("RetCode.Inner.Default", "1600");
		}
		return sval;
	}
	
	public String getBusiClassName(String key){
		return get(key, null);
	}

	public String get(String key, String def) {
		// Passes no message arguments and no locale, and returns def when the key is not found.
		return messageSource.getMessage(key, null, def, null);
	}

	
	public String getRetMsg(String key) {
		String retMsg = get(key, null);
		if(retMsg == null){
			return getDefRetMsg();
		}
		return retMsg;
	}
	
	public String getDefRetMsg(){
		return get("RetMsg.Default", "");
	}
	
	public String getTimeoutRetMsg(){
		String retMsg = get("RetMsg.Timeout", null);
		if(retMsg == null){
			return getDefRetMsg();
		}
		return retMsg;
	}
	
	public String getQTimeoutRetMsg(){
		String retMsg = get("RetMsg.QTimeout", null);
		if(retMsg == null){
			return getDefRetMsg();
		}
		return retMsg;
	}
	
	public String getQTimeoutRetcode() {
		String result = getRetcode("RetCode.Inner.QTimeout", null);
		if(result == null){
			result = getDefRetcode();
		}
		return result;
	}
	
	public String getCanntConnectRetcode() {
		// The default code is resolved first and returned directly when this key is missing.
		return getRetcode("RetCode.Inner.CanntConnect", getDefRetcode());
	}
	
	public String getCanntConnectRetMsg() {
		return getRetMsg("RetMsg.CanntConnect");
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
