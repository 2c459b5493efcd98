/*
 * Receives the reply object for a request accepted by CommonVirtualOuterBusiness.
 */
package com.talrinor.front.rpc;

public interface ResponseCallback {
	public void response(Object obj);
}
