/*
 * Adds the message-spec view to a Hessian response built from a request. It reports itself as a
 * synchronous, NIO-capable response whose body is the call's result. The function code comes from
 * the method name.
 */
package com.talrinor.front.message;

import com.talrinor.remoting.codec.hessian.HessianMessage;

public class InnerHessianResponse extends DefaultHessianResponse implements MessageSpecInf{

	public InnerHessianResponse() {
		super();
	}

	public InnerHessianResponse(HessianMessage request) {
		super(request);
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
}
