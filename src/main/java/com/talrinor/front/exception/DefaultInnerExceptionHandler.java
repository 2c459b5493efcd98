/*
 * Turns a failed inner request into a fault reply and queues it for sending.
 * handleBusinessException drops any cached asynchronous outer entry and stops for notify messages.
 * Otherwise it replaces the inner message with an InnerResponse carrying the code, memo and
 * throwable, and puts it on the inner send queue. The other handlers only choose the code and
 * memo, mostly from MappingMgr, and delegate to it.
 */
package com.talrinor.front.exception;

import com.talrinor.front.core.InitiativeQueueService;
import com.talrinor.front.core.WrappedMessageCache;
import com.talrinor.front.inf.AsyMessageSpecInf;
import com.talrinor.front.inf.ExceptionHandleInf;
import com.talrinor.front.message.InnerRequest;
import com.talrinor.front.message.InnerResponse;
import com.talrinor.front.message.WrappedMessage;
import com.talrinor.front.util.MappingMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultInnerExceptionHandler implements ExceptionHandleInf {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private InitiativeQueueService innerMessageSendQ;

    @Override
    public void handleBusinessException(WrappedMessage wm, String retcode, String memo) {
        log.info("handleInnerRequestException({},{})", retcode, memo);

        if (wm == null) {
            log.warn("E:handleInnerRequestException,WrappedMessage is null");
            return;
        }

        // remove outer cache
        if (wm.getOuterMsg() instanceof AsyMessageSpecInf) {

            AsyMessageSpecInf asyMsg = (AsyMessageSpecInf) wm.getOuterMsg();

            // Runs before the notify check, so even notify messages have their cached outer entry
            // dropped.
            removeOuterCache(asyMsg.getMsgId(), "handleOuterRequestException()");
        }

        // Notify messages get no reply; they are only logged.
        if (isNotify(wm)) {
            log.warn("通知消息对象处理异常...!", wm);

            return;
        }

        try {

            InnerRequest req = (InnerRequest) wm.getInnerMessage();

            // Without an original request the reply is a bare InnerResponse, not tied to any
            // request.
            InnerResponse res = (req != null) ? new InnerResponse(req) : new InnerResponse();

            res.setFault(retcode, memo, wm.getThrowable());

            wm.setInnerMessage(res);

            // The queue must be set through setInnerMessageSendQ. Failures here, including a
            // missing queue or an inner message that is not an InnerRequest, are logged and not
            // passed to the caller.
            this.innerMessageSendQ.putJob(wm);

        } catch (Throwable e) {
            log.error(e.getLocalizedMessage(), e);
            return;
        }
    }

    boolean isNotify(WrappedMessage wm) {
        // False when there is no outer message.
        return ((wm.getOuterMsg() != null) && wm.getOuterMsg().isNotify());
    }

    /**
     * Returns what the asynchronous cache removal gave back and logs it with the key and caller
     * info.
     */
    protected Object removeOuterCache(String key, String info) {
    	Object removed = WrappedMessageCache.getInstance().removeAsynCache(key);
        log.info("outerCache.remove({})={}...{}", key, removed, info);
        return removed;
    }

    @Override
    public void handleConnectException(WrappedMessage wm) {
        this.handleBusinessException(wm, getCannotConnectRetcode(), getCannotConnectRetMsg());
    }

    @Override
    public void handleTimeoutException(WrappedMessage wm) {
        // The timeout hook runs before the fault reply is built.
        incTimeoutCount("handleTimeoutException()");
        this.handleBusinessException(wm, getTimeoutRetcode(), getTimeoutRetMsg());
    }

    /** 网络队列超时 */
    @Override
    public void handleQTimeoutException(WrappedMessage wm) {
        this.handleBusinessException(wm, getQTimeoutRetcode(), getQTimeoutRetMsg());
    }

    @Override
    public void handleDefaultException(WrappedMessage wm) {
        handleBusinessException(wm, getDefRetcode(), getDefRetMsg());
    }

    protected String getDefRetMsg() {
        return MappingMgr.getInstance().getDefRetMsg();
    }

    protected String getRSBusyRetcode() {
        // Like the timeout and connect getters, falls back to the default code when MappingMgr has
        // no mapping; for example, no RetCode.Inner.RSBusy entry yields getDefRetcode().
        String result = MappingMgr.getInstance().getRetcode("RetCode.Inner.RSBusy");
        if (result == null)
            return getDefRetcode();
        return result;
    }

    protected String getTimeoutRetcode() {
        String result = MappingMgr.getInstance().getTimeoutRetcode();
        if (result == null)
            return getDefRetcode();
        return result;
    }

    protected String getTimeoutRetMsg() {
        String result = MappingMgr.getInstance().getTimeoutRetMsg();
        if (result == null)
            return getDefRetMsg();
        return result;
    }

    protected String getCannotConnectRetcode() {
        String result = MappingMgr.getInstance().getRetcode("RetCode.Inner.CanntConnect");
        if (result == null)
            return getDefRetcode();
        return result;
    }

    protected String getCannotConnectRetMsg() {
        // Connect failures reuse the default message; only their code has its own mapping.
        return getDefRetMsg();
    }

    /**
     * Called once per timeout by handleTimeoutException; its body is empty in this class.
     */
    protected void incTimeoutCount(String info) {

    }

    protected String getDefRetcode() {
        return MappingMgr.getInstance().getDefRetcode();
    }

    protected String getQTimeoutRetcode() {
        return MappingMgr.getInstance().getQTimeoutRetcode();
    }

    protected String getQTimeoutRetMsg() {
        String result = MappingMgr.getInstance().getQTimeoutRetMsg();
        if (result == null)
            return getDefRetMsg();
        return result;
    }

    public void setInnerMessageSendQ(InitiativeQueueService innerMessageSendQ) {
        this.innerMessageSendQ = innerMessageSendQ;
    }
}
