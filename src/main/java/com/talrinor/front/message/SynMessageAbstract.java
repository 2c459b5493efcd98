/*
 * Gives synchronous messages default flags: not DIY, not a notification, not a response, and
 * NIO-capable. The request and response modes stay null until set.
 */
package com.talrinor.front.message;

public abstract class SynMessageAbstract implements MessageSpecInf{
	private static final long serialVersionUID = 1L;
	private RPCMODE reqmode;
	private RPCMODE resmode;
	public boolean isDiy() {
		return false;
	}

	public boolean isNotify() {
		return false;
	}
	public boolean isRes() {
		return false;
	}

	public boolean isNioSupported() {
		return true;
	}

	public RPCMODE getReqMode() {
		return reqmode;
	}
	public void setReqMode(RPCMODE reqMode) {
		this.reqmode = reqMode;
	}
	public RPCMODE getResMode() {
		return resmode;
	}
	public void setResMode(RPCMODE resMode) {
		this.resmode = resMode;
	}

}
