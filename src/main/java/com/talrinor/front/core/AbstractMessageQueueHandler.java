/*
 * Base class for the queue handlers. It holds the four queue references, the inner and outer
 * exception handlers, the message adapter and the custom business handler, all injected through
 * setters. Subclasses implement onData: they validate a WrappedMessage with the check methods,
 * then forward it to another queue or to an exception helper. The outer exception helpers do
 * nothing while no outer handler is set. The inner timeout path calls the inner handler directly,
 * so that handler must be injected before any message arrives.
 */
package com.talrinor.front.core;

import com.talrinor.front.adapter.MessageAdapter;
import com.talrinor.front.inf.DiyBusinessHandlerInf;
import com.talrinor.front.inf.ExceptionHandleInf;
import com.talrinor.front.message.WrappedMessage;
import com.talrinor.front.util.MappingMgr;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageQueueHandler implements MessageQueueHandler{
	private final Logger log = LoggerFactory.getLogger(getClass());
    protected InitiativeQueueService innerMessageRecvQ;
    protected InitiativeQueueService innerMessageSendQ;
    protected InitiativeQueueService outerMessageRecvQ;
    protected InitiativeQueueService outerMessageSendQ;
	protected ExceptionHandleInf innerExceptionHandler;
	protected ExceptionHandleInf outerExceptionHandler;
	protected MessageAdapter messageAdapter;
	protected DiyBusinessHandlerInf diyBusinessHandler;
	
	/**
	 * Requires innerExceptionHandler to be set, because it is dereferenced here without a null
	 * check, unlike the outer helpers below.
	 */
	protected void doInnerQTimeout(WrappedMessage wm) {
		innerExceptionHandler.handleQTimeoutException(wm);
	}

	/**
	 * Compares the time since the message entered a queue with the Queue.Timeout mapping, read in
	 * seconds with a default of 10. Example: a message that entered 12000 ms ago with the default
	 * gives 12000 > 10000, so true; at exactly 10000 ms it is not yet a timeout. A non-numeric
	 * mapping value makes Long.valueOf throw NumberFormatException.
	 */
	protected boolean checkQTimeout(WrappedMessage wm) {
		long period = System.currentTimeMillis() - wm.getEnterQTime();
		String timeout = MappingMgr.getInstance().get("Queue.Timeout", "10");
		long qTimeout = Long.valueOf(timeout) * 1000;
		return period > qTimeout;
	}
	/**
	 * Validate.notNull throws NullPointerException with the given text, so callers stop before
	 * touching a missing inner message.
	 */
	protected void checkInnerMessage(WrappedMessage wm) {
	    Validate.notNull(wm, "WrappedMessage is null");
	    Validate.notNull(wm.getInnerMessage(), "InnerMessage is null");
	}
	protected void checkWrappedMessage(WrappedMessage wm) {
	    Validate.notNull(wm, "WrappedMessage is null");
	}
    protected void checkOuterMessage(Object outer) {
        Validate.notNull(outer, "OuterMessage is null");
    }
	/**
	 * The End line is logged in finally, so it appears even when the custom handler throws; the
	 * exception still propagates to the caller.
	 */
	protected void doDiyBusinessRequest(WrappedMessage wm) throws Exception {
		log.info("# ({})doDiyBusinessRequest() Begin", wm.getId());
		try {
			getDiyBusinessHandler().processRequest(wm);
		} finally {
			log.info("# ({})doDiyBusinessRequest() End", wm.getId());
		}
	}

	protected void doDiyBusinessResponse(WrappedMessage wm) throws Exception{
		log.info("# ({})doDiyBusinessResponse() Begin!", wm.getId());
		try {
			getDiyBusinessHandler().processResponse(wm);
        } finally {
			log.info("# ({}) doDiyBusinessResponse() End!", wm.getId());
		}
	}

	/**
	 * Throws NullPointerException when no handler was injected, so the custom paths need
	 * setDiyBusinessHandler first.
	 */
	protected DiyBusinessHandlerInf getDiyBusinessHandler() {
		Validate.notNull(diyBusinessHandler, "diyBusinessHandler is null");
		return diyBusinessHandler;
	}

	public void setDiyBusinessHandler(DiyBusinessHandlerInf diyBusinessHandler) {
	    Validate.notNull(diyBusinessHandler, "diyBusinessHandler is null");
		this.diyBusinessHandler = diyBusinessHandler;
	}
	
	/**
	 * Each outer helper forwards to the outer exception handler only when one is set; otherwise
	 * the call does nothing.
	 */
	protected void handleOuterRequestDefaultException(WrappedMessage wm) {
		if (outerExceptionHandler != null) {
			outerExceptionHandler.handleDefaultException(wm);
		}
	}
	protected void handleOuterRequestTimeoutException(WrappedMessage wm) {
		if (outerExceptionHandler != null) {
			outerExceptionHandler.handleTimeoutException(wm);
		}
	}
	protected void handleOuterRequestConnectException(WrappedMessage wm) {
		if (outerExceptionHandler != null) {
			outerExceptionHandler.handleConnectException(wm);
		}
	}
	protected void handleOuterRequestBusinessException(WrappedMessage wm, String retcode, String memo) {
		if (outerExceptionHandler != null) {
			outerExceptionHandler.handleBusinessException(wm, retcode, memo);
		}
	}
	protected void handleOuterRequestQTimeoutException(WrappedMessage wm) {
		if (outerExceptionHandler != null) {
			outerExceptionHandler.handleQTimeoutException(wm);
		}
	}
    public void setInnerMessageRecvQ(InitiativeQueueService innerMessageRecvQ) {
        this.innerMessageRecvQ = innerMessageRecvQ;
    }

    public void setInnerMessageSendQ(InitiativeQueueService innerMessageSendQ) {
        this.innerMessageSendQ = innerMessageSendQ;
    }

    public void setOuterMessageRecvQ(InitiativeQueueService outerMessageRecvQ) {
        this.outerMessageRecvQ = outerMessageRecvQ;
    }

    public void setOuterMessageSendQ(InitiativeQueueService outerMessageSendQ) {
        this.outerMessageSendQ = outerMessageSendQ;
    }

	public void setMessageAdapter(MessageAdapter messageAdapter) {
		this.messageAdapter = messageAdapter;
	}

    public void setOuterExceptionHandler(ExceptionHandleInf outerExceptionHandler) {
        this.outerExceptionHandler = outerExceptionHandler;
    }

    public void setInnerExceptionHandler(ExceptionHandleInf innerExceptionHandler) {
        this.innerExceptionHandler = innerExceptionHandler;
    }
}
