/*
 * Takes wrapped messages arriving from outer systems off a queue and routes them by whether the
 * outer message is a response. Requests that have not waited too long in the queue go either to
 * the DIY business hook or to innerMessageSendQ. Responses are matched back to the wrapper of the
 * original outgoing call, converted into an InnerResponse through messageAdapter and passed on the
 * same two ways. Failures are logged and handed to the handler for their exception type: the
 * outer-request handlers on the request path, innerExceptionHandler on the response path.
 */
package com.talrinor.front.core.impl;

import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.RpcException;
import com.talrinor.front.core.AbstractMessageQueueHandler;
import com.talrinor.front.core.WrappedMessageCache;
import com.talrinor.front.exception.BusinessException;
import com.talrinor.front.inf.AsyMessageSpecInf;
import com.talrinor.front.message.InnerRequest;
import com.talrinor.front.message.InnerResponse;
import com.talrinor.front.message.StateEnum;
import com.talrinor.front.message.WrappedMessage;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles messages received from outer systems.
 */
public class OuterMessageRecvQHandler extends AbstractMessageQueueHandler {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void onData(Object data) {

        // A null item fails here with Validate's NullPointerException before the cast, and an item
        // that is not a WrappedMessage fails at the cast.
        Validate.notNull(data);
        WrappedMessage wm = (WrappedMessage) data;
        checkOuterMessage(wm.getOuterMsg());
        if (wm.getOuterMsg().isRes()) {
            doResponse(wm);
        } else {
            doRequest(wm);
        }

    }

    protected void doRequest(WrappedMessage wm) {
        log.info("@1-1(ID:{}) Recv Outer Request doRequest", wm.getId());

        try {
            // A request that sat in the queue past its limit goes only to the queue-timeout
            // handler and is neither processed nor forwarded.
            if (checkQTimeout(wm)) {
                log.warn("(ID:{})Outer Request doQTimeout", wm.getId());
                handleOuterRequestQTimeoutException(wm);
            } else {
                if (wm.getOuterMsg().isDiy()) {
                    doDiyBusinessRequest(wm);
                } else {
                    innerMessageSendQ.putJob(wm);
                }
            }
        } catch (BusinessException e) {
            handleOuterRequestBusinessException(wm, e.getRetcode(), e.getMemo());
        } catch (SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            handleOuterRequestTimeoutException(wm);
        } catch (ConnectException e) {
            // Only the connect-failure branch records the exception on the wrapper before its
            // handler runs.
            wm.setFault(e);
            log.error(e.getMessage(), e);
            handleOuterRequestConnectException(wm);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            handleOuterRequestDefaultException(wm);
        }
    }

    protected void doResponse(WrappedMessage resWm) {
        // Find the original request this response belongs to
        WrappedMessage origWm = null;
        try {
            // For an asynchronous reply the lookup removes the cache entry, so a second reply with
            // the same msgId finds nothing and is dropped at the null check below.
            origWm = getOrigWrappedMessage(resWm);
            if (origWm == null) {
                log.warn("\u627e\u4e0d\u5230\u5e73\u53f0\u539f\u4ea4\u6613,\u65e0\u6cd5\u5904\u7406!");
                return;
            }
            // An asynchronous reply arrives in its own wrapper; the conversion reads it from the
            // original one.
            origWm.setOuterMsg(resWm.getOuterMsg());
            // The state is set before conversion only when no fault is recorded, and the finally
            // block sets it again whether the conversion succeeds or throws.
            if (!resWm.isFault()) {
                resWm.setState(StateEnum.OUTER2INNER_INNER);
            }
            log.info("@2-1(ID:{}) Recv Outer Respons", origWm.getId());
            Object inner = null;
            try {
                inner = messageAdapter.cvtOuterToInner(origWm, origWm.getOutTarget(), false);
            } finally {
                resWm.setState(StateEnum.OUTER2INNER_INNER);
            }
            // The original wrapper must still hold the InnerRequest it was sent with; its id,
            // funcode and body are copied into the response, and any other type ends in the
            // Throwable branch as a default error.
            InnerRequest req = (InnerRequest) origWm.getInnerMessage();
            InnerResponse res = new InnerResponse(req.getId(), req.getFuncode(), new Object[]{req.getBodyObject()});
            res.setResponse(inner);
            origWm.setInnerMessage(res);
            log.info("@2-2(ID:{}) Convert Outer >> Inner ...OK", origWm.getId());
            // The DIY flag is read from the reply, not from the original request.
            if (resWm.getOuterMsg().isDiy()) {
                doDiyBusinessResponse(origWm);
            } else {
                innerMessageSendQ.putJob(origWm);
            }
        } catch (BusinessException be) {
            origWm.setFault(be);
            log.error(be.getMessage(), be);
            innerExceptionHandler.handleBusinessException(origWm, be.getRetcode(), be.getMemo());
        } catch (SocketTimeoutException e) {
            origWm.setFault(e);
            log.error(e.getMessage(), e);
            innerExceptionHandler.handleTimeoutException(origWm);
        } catch (TimeoutException e) {
            origWm.setFault(e);
            log.error(e.getMessage(), e);
            innerExceptionHandler.handleTimeoutException(origWm);
        } catch (RpcException e) {
            // origWm is null only when the lookup itself threw, so this branch and the last one
            // skip recording the fault then but still call the handler.
            if (origWm != null) {
                origWm.setFault(e);
            }
            log.error(e.getMessage(), e);
            innerExceptionHandler.handleConnectException(origWm);
        } catch (ConnectException ce) {
            origWm.setFault(ce);
            log.error(ce.getMessage(), ce);
            innerExceptionHandler.handleConnectException(origWm);
        } catch (Throwable e) {
            if (origWm != null) {
                origWm.setFault(e);
            }
            log.error(e.getMessage(), e);
            innerExceptionHandler.handleDefaultException(origWm);
        }
    }

    /**
     * Example: a reply whose outer message is not an AsyMessageSpecInf is returned as its own
     * original, while an asynchronous reply with msgId M returns what the send handler stored
     * under M with put2AsynCache, or null if nothing is stored.
     */
    protected WrappedMessage getOrigWrappedMessage(WrappedMessage resWm) {
        // Synchronous responses carry their own wrapper; asynchronous ones are looked up in the async cache
        if (!(resWm.getOuterMsg() instanceof AsyMessageSpecInf)) {
            return resWm;
        } else {
            AsyMessageSpecInf asyMsg = (AsyMessageSpecInf) resWm.getOuterMsg();
            return WrappedMessageCache.getInstance().removeAsynCache(asyMsg.getMsgId());
        }
    }

}
