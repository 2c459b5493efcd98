/*
 * Callback contract a queue invokes with each job object.
 */
package com.talrinor.front.core;

public interface MessageQueueHandler {

	public void onData(Object data);
}
