/*
 * A serializable synchronous reply to an InnerRequest. It carries the result object and the call's
 * id, method and arguments. It also has a fault flag with code, message and exception. The body is
 * the result object, not the arguments.
 */
package com.talrinor.front.message;

import java.io.Serializable;

public class InnerResponse implements MessageSpecInf,Serializable{
	private Object response;
	private String methodName;
	private Object[] args;
	private boolean fault;
	private String code;
	private String msg;
	private long id;
	private Throwable exception;
	public Throwable getException() {
		return exception;
	}
	public void setException(Throwable exception) {
		this.exception = exception;
	}
	public Object getResponse() {
		return response;
	}
	public void setResponse(Object response) {
		this.response = response;
	}
	public boolean isFault() {
		return fault;
	}
	public void setFault(boolean fault) {
		this.fault = fault;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public InnerResponse(){
		// The cast makes null the varargs array itself, not a one-element array holding null; the
		// call then goes through the id -1 constructor.
		this(null,(Object [])null);
	}
	/**
	 * Copies the request's id and method so the reply can be matched to it; req must not be null.
	 */
	public InnerResponse(InnerRequest req){
		this.id = req.getId();
		this.methodName = req.getFuncode();
		// An array body is reused as is; any other body, null included, is wrapped, e.g. "x"
		// becomes {"x"}.
		if(req.getBodyObject() instanceof Object []){
			this.args = (Object[])req.getBodyObject();
		}else{
			this.args = new Object[]{req.getBodyObject()};
		}
	}
	public InnerResponse(String methodName, Object... args) {
		// -1 marks a reply not tied to a numbered request.
		this(-1,methodName,args);
	}
	public InnerResponse(long id,String methodName, Object... args) {
		this.id = id;
		this.methodName = methodName;
		this.args = args;
	}
	public long getId() {
		return id;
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
		return true;
	}

	public boolean isNioSupported() {
		return true;
	}

	public Object getBodyObject() {
		return getResponse();
	}

	@Override
	public RPCMODE getReqMode() {
		return RPCMODE.SYNMODE;
	}
	@Override
	public RPCMODE getResMode() {
		return RPCMODE.SYNMODE;
	}
	/**
	 * Sets all four fault fields at once; the existing response object is left in place.
	 */
	public void setFault(String retcode, String msg,Throwable t) {
		this.fault =true;
		this.msg = msg;
		this.code = retcode;
		this.exception = t;
	}

}
