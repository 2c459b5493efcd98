/*
 * Adds the message-spec view to a Hessian request. The method name serves as the function code and
 * the call arguments as the body. The message is a synchronous, NIO-capable request that needs a
 * reply.
 */
package com.talrinor.front.message;

public class InnerHessianRequest extends DefaultHessianRequest implements MessageSpecInf{

	public InnerHessianRequest() {
		super();
	}

	public InnerHessianRequest(String methodName, Object... args) {
		super(methodName, args);
	}

	public String getFuncode() {
		return getMethodName();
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

	/**
	 * Returns the whole argument array, not one argument.
	 */
	public Object getBodyObject() {
		return getArgs();
	}
	public RPCMODE getReqMode() {
		return RPCMODE.SYNMODE;
	}

	public RPCMODE getResMode() {
		return RPCMODE.SYNMODE;
	}

}
