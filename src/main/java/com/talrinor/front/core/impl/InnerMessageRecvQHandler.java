/*
 * Handles messages on the inner receive queue. Responses go straight to the outer send queue.
 * Requests are checked for queue timeout and converted to an outer message through the adapter.
 * They are then either run by the custom business handler or forwarded to the outer send queue.
 * Failures are recorded on the message and reported to the inner exception handler.
 */
package com.talrinor.front.core.impl;

import com.talrinor.front.core.AbstractMessageQueueHandler;
import com.talrinor.front.exception.BusinessException;
import com.talrinor.front.message.MessageSpecInf;
import com.talrinor.front.message.StateEnum;
import com.talrinor.front.message.WrappedMessage;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerMessageRecvQHandler extends AbstractMessageQueueHandler{
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
    
    @Override
    public void onData(Object data) {
        WrappedMessage wm = (WrappedMessage)data;
        checkInnerMessage(wm);
        
        if (wm.getInnerMessage().isRes()) {     
            doResponse(wm);
        } else {
            doRequest(wm);
        }    
    }

    protected void doRequest(WrappedMessage wm) {
        try {
        	log.info("@1-1(ID:{}) Recv Inner Request", wm.getId());
			// The timeout check runs before any conversion, so a stale request goes only to the
			// inner exception handler.
			if (checkQTimeout(wm)) {
				log.warn("({})Inner Request doInnerQTimeout", wm.getId());
				doInnerQTimeout(wm);
				return;
			}
			wm.setState(StateEnum.INNER2OUTER_INNER);
			MessageSpecInf outer = messageAdapter.cvtInnerToOuter(wm, wm.getOutTarget(), false);
			Validate.notNull(outer, "cvtInnerToOuter() is null");
			log.info("@1-2(ID:{}) Convert Inner >> Outer ...OK", wm.getId());
            if (outer.isNotify()) {
            }
			// The outer message is stored before the custom branch, so it is already set on the
			// message when the custom handler receives it.
			wm.setOuterMsg(outer);
			
			if (outer.isDiy()) {
				doDiyBusinessRequest(wm);
				return;
			}
	
			outerMessageSendQ.putJob(wm);
		} catch (BusinessException be) {
			wm.setFault(be);
			log.error(be.getMessage(), be);
			innerExceptionHandler.handleBusinessException(wm, be.getRetcode(), be.getMemo());
		}  catch (Throwable e) {
			wm.setFault(e);
			log.error(e.getMessage(), e);
			innerExceptionHandler.handleDefaultException(wm);
		}
    }

    protected void doResponse(WrappedMessage wm) {
        log.info("innerMessageRecvQ doResponse");
        outerMessageSendQ.putJob(wm);
    }
}
