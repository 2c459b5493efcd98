/*
 * Accepts outer requests without blocking. Each message is wrapped with its routing targets, the
 * reply callback and an enqueue time, then put on the outer receive queue for background
 * processing. Routing comes from inTransMap, keyed by function code, with two reserved keys: one
 * for the fallback inbound target and one for the reply target.
 */
package com.talrinor.front.rpc;

import com.talrinor.front.core.InitiativeQueueService;
import com.talrinor.front.message.MessageSpecInf;
import com.talrinor.front.message.Target;
import com.talrinor.front.message.WrappedMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此实现需要注入
 * inTransMap 与 outerMessageRecvQ
 *
 */
public class VirtualOuterBusinessImpl implements
		CommonVirtualOuterBusiness {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Can be replaced through setInTransMap; by default it is an empty thread-safe map.
	 */
	private Map<String, Target> inTransMap = new ConcurrentHashMap<String, Target>();

	private InitiativeQueueService outerMessageRecvQ;
	

	public void setOuterMessageRecvQ(InitiativeQueueService outerMessageRecvQ) {
		this.outerMessageRecvQ = outerMessageRecvQ;
	}




	@Override
	public void call(MessageSpecInf msg, ResponseCallback cb) {
		logger.info("Outer Service recv request (funcode:{})",msg.getFuncode());
		WrappedMessage wm = createWrappedMessage(cb, msg);

		outerMessageRecvQ.putJob(wm);
	}


	protected WrappedMessage createWrappedMessage(ResponseCallback cb,
			MessageSpecInf msg) {
		WrappedMessage wm = new WrappedMessage();
		Target target = inTransMap.get(msg.getFuncode());
		if(target == null){
			logger.warn("Outer Service havn't matching funcode ({}) ,use default config.",msg.getFuncode());
			// Unknown function codes use this entry; if it is missing too, the in-target stays
			// null.
			target = inTransMap.get("(TRANSFORM_GLOBAL_KEY)");
		}
		logger.debug("{}",target);
		
		// The reply target does not depend on the function code, so every request gets the same
		// one.
		wm.setOutTarget(inTransMap.get("(RESPONSE_TARGET_KEY)"));
		wm.setInTarget(target);
		wm.setBack(cb);
		wm.setOuterMsg(msg);

		// Records when the message entered the queue, in epoch milliseconds.
		wm.setEnterQTime(System.currentTimeMillis());

		return wm;
	}



	public Map<String, Target> getInTransMap() {
		return inTransMap;
	}

	public void setInTransMap(Map<String, Target> inTransMap) {
		this.inTransMap = inTransMap;
	}
	
}
