/*
 * A serializable synchronous request that names a method and carries its arguments. The argument
 * array is the body. Unless an id is given, each instance takes the next value of a counter shared
 * by all instances.
 */
package com.talrinor.front.message;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class InnerRequest implements MessageSpecInf,Serializable{

	private String methodName;
	private Object[] args;
	/**
	 * Static, so ids are unique only within one JVM run; the first auto-numbered request gets 1
	 * because incrementAndGet runs before use.
	 */
	private static final AtomicLong raw_id = new AtomicLong(0);
	private long id;
	public InnerRequest(String methodName,Object... args){
		this(raw_id.incrementAndGet(),methodName,args);
	}
	/**
	 * Does not touch the counter, so an explicit id may repeat one the counter has handed out or
	 * will hand out.
	 */
	public InnerRequest(long id, String methodName, Object... args) {
		this.id = id;
		this.methodName = methodName;
		this.args = args;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getFuncode() {
		return methodName;
	}

	public boolean isNotify() {
		return false;
	}

	public boolean isDiy() {
		return false;
	}

	public boolean isRes() {
		return false;
	}

	public boolean isNioSupported() {
		return true;
	}

	public Object getBodyObject() {
		return args;
	}

	public RPCMODE getReqMode() {
		return RPCMODE.SYNMODE;
	}

	public RPCMODE getResMode() {
		return RPCMODE.SYNMODE;
	}

}
