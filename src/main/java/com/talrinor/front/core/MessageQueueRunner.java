/*
 * Runnable that delivers one queued object to a handler's onData on whichever thread executes it.
 */
package com.talrinor.front.core;

public class MessageQueueRunner implements Runnable {

	private MessageQueueHandler handler;
	private Object data;
	public MessageQueueRunner(MessageQueueHandler handler, Object data) {
		this.handler = handler;
		this.data = data;
	}
	@Override
	public void run() {
		handler.onData(data);
	}

}
