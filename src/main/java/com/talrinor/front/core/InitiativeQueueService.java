package com.talrinor.front.core;

/**
 * Hands a job to a processing queue. The boolean reports whether it was accepted.
 */
public interface InitiativeQueueService {
	
	/**
	 * @param obj
	 * @return 放入队列结果
	 */
	boolean putJob(Object obj);
}
