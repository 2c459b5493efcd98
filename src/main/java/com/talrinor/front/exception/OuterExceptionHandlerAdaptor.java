/*
 * Turns a failed exchange into a fault InnerResponse and queues it on the outer send queue. Each
 * handler picks a code and message from MappingMgr and delegates to handleBusinessException, which
 * puts the fault reply in place of the wrapped message's inner message. Unlike
 * DefaultInnerExceptionHandler, it does not touch caches, does not skip notify messages, and does
 * not catch errors.
 */
package com.talrinor.front.exception;

import com.talrinor.front.core.InitiativeQueueService;
import com.talrinor.front.inf.ExceptionHandleInf;
import com.talrinor.front.message.InnerRequest;
import com.talrinor.front.message.InnerResponse;
import com.talrinor.front.message.WrappedMessage;
import com.talrinor.front.util.MappingMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OuterExceptionHandlerAdaptor implements ExceptionHandleInf {

    protected final Logger log = LoggerFactory.getLogger(getClass());

	private InitiativeQueueService outerMessageSendQ;

	@Override
    public void handleBusinessException(WrappedMessage wm, String retcode, String memo) {
		// Without a queue there is nowhere to send a reply, so the message's source is closed and
		// nothing is queued.
		if (this.outerMessageSendQ == null) {
			log.info("innerMessageRecvQ is null so close source,wmId :{}",wm.getId());
			wm.closeSource();
			return;
		}
		InnerRequest ir = (InnerRequest) wm.getInnerMessage();
		InnerResponse res = (ir != null) ? new InnerResponse(ir): new InnerResponse();
		res.setFault(retcode, memo, wm.getThrowable());
		wm.setInnerMessage(res);
		this.outerMessageSendQ.putJob(wm);
	}

	@Override
    public void handleConnectException(WrappedMessage wm) {
        // These codes and messages are passed on exactly as MappingMgr returns them, with no
        // fallback to the defaults.
        this.handleBusinessException(wm, MappingMgr.getInstance().getCanntConnectRetcode(), MappingMgr.getInstance().getCanntConnectRetMsg());
	}

	@Override
    public void handleTimeoutException(WrappedMessage wm) {
		this.handleBusinessException(wm, MappingMgr.getInstance().getTimeoutRetcode(), MappingMgr.getInstance().getTimeoutRetMsg());
	}

	@Override
    public void handleQTimeoutException(WrappedMessage wm) {
		this.handleBusinessException(wm, MappingMgr.getInstance().getQTimeoutRetcode(), MappingMgr.getInstance().getQTimeoutRetMsg());
	}

	@Override
    public void handleDefaultException(WrappedMessage wm) {
	    log.info("handle Defalut Exception ...");
		this.handleBusinessException(wm, MappingMgr.getInstance().getDefRetcode(), MappingMgr.getInstance().getDefRetMsg());
	}

	public void setOuterMessageSendQ(InitiativeQueueService outerMessageSendQ) {
		this.outerMessageSendQ = outerMessageSendQ;
	}
}
