/*
 * Queue that wraps each job in a MessageQueueRunner for the configured handler and passes it
 * straight to an Executor.
 */
package com.talrinor.front.core.impl;

import com.talrinor.front.core.InitiativeQueueService;
import com.talrinor.front.core.MessageQueueHandler;
import com.talrinor.front.core.MessageQueueRunner;

import java.util.concurrent.Executor;

public class InitiativeQueueServiceImpl implements InitiativeQueueService {
	private Executor executor;
	private MessageQueueHandler handler;

	/**
	 * Returns true once execute accepts the job; if the executor rejects the job, the exception
	 * propagates instead of a false result.
	 */
	@Override
	public boolean putJob(Object obj) {
		executor.execute(new MessageQueueRunner(handler, obj));
		return true;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setHandler(MessageQueueHandler handler) {
		this.handler = handler;
	}

}
