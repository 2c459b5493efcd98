/*
 * Sends wrapped messages to outer systems and returns inner responses to them, choosing the path
 * by whether the inner message is a response. Requests past their queue time go to
 * doInnerQTimeout. Other requests are marked CALL_OUTER and either invoked over Dubbo through the
 * target's CommonOuterBusiness, with the wrapper kept in WrappedMessageCache, or sent blocking
 * through synBioClient. Replies obtained at once are put on outerMessageRecvQ, where the receive
 * handler pairs them with the original. Inner responses are converted with messageAdapter and
 * delivered by callback in synchronous mode or by reflective RPC invocation in asynchronous mode.
 */
package com.talrinor.front.core.impl;

import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.esotericsoftware.reflectasm.MethodAccess;
import com.talrinor.front.adapter.MessageAdapter;
import com.talrinor.front.core.AbstractMessageQueueHandler;
import com.talrinor.front.core.WrappedMessageCache;
import com.talrinor.front.exception.BusinessException;
import com.talrinor.front.inf.AsyMessageSpecInf;
import com.talrinor.front.inf.SynRequesterInf;
import com.talrinor.front.message.MessageSpecInf;
import com.talrinor.front.message.RpcInf;
import com.talrinor.front.message.StateEnum;
import com.talrinor.front.message.Target;
import com.talrinor.front.message.WrappedMessage;
import com.talrinor.front.rpc.CommonOuterBusiness;
import com.talrinor.front.rpc.ResponseCallback;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles messages sent to outer systems.
 */
public class OuterMessageSendQHandler extends AbstractMessageQueueHandler {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Response mode used when a message declares none; being static, it is shared by every
     * instance.
     */
    private static RpcInf.RPCMODE defResMode = RpcInf.RPCMODE.SYNMODE;

    /**
     * Blocking client for outer messages without NIO support; it must be set through
     * setSynBioClient before such a request arrives, or the call throws and the request goes to
     * the default error handler.
     */
    private SynRequesterInf synBioClient;

    @Override
    public void onData(Object data) {
        WrappedMessage wm = (WrappedMessage) data;
        checkInnerMessage(wm);
        if (wm.getInnerMessage().isRes()) {
            doResponse(wm);
        } else {
            doRequest(wm);
        }
    }

    protected void doRequest(WrappedMessage wm) {
        log.info("OuterMessageSendQ doRequest");
        if (checkQTimeout(wm)) {
            doInnerQTimeout(wm);
        } else {
            wm.setState(StateEnum.CALL_OUTER);
            if (wm.getOuterMsg().isNioSupported()) {
                doNioSupportedRequest(wm);
            } else {
                doNioUnsupportedRequest(wm);
            }
        }
    }

    private void doNioSupportedRequest(WrappedMessage wm) {
        // Both are declared outside the try so the catch branches can drop the synchronous cache
        // entry; msgId stays null on the asynchronous path, and that null is what call receives.
        boolean isSyn = false;
        String msgId = null;

        try {
            MessageSpecInf response = null;
            if (wm.getOuterMsg() instanceof AsyMessageSpecInf) {
                // Asynchronous: keep the wrapper until the outer response arrives, unless it is a notification
                AsyMessageSpecInf asyMessage = (AsyMessageSpecInf) wm.getOuterMsg();
                // Notifications are not cached, since no reply will come to claim them.
                if (!wm.getOuterMsg().isNotify()) {
                    WrappedMessageCache.getInstance().put2AsynCache(asyMessage.getMsgId(), wm);
                }
            } else {
                // Synchronous call
                isSyn = true;
                // put2SynCache returns the key for this wrapper, and the attachment sends that key
                // along with the Dubbo call under NAME_KEY.
                msgId = WrappedMessageCache.getInstance().put2SynCache(wm);
                RpcContext.getContext().setAttachment(WrappedMessageCache.NAME_KEY, msgId);
            }
            response = ((CommonOuterBusiness) wm.getOutTarget().getTarget()).call(wm.getOuterMsg(), msgId);
            Future<MessageSpecInf> resFuture = RpcContext.getContext().getFuture();
            // Dubbo's RpcContext holds a future only for an asynchronous call, so a null future
            // means response already holds the reply: the sync entry is removed and the reply is
            // queued on the same wrapper. With a future, nothing more happens here and the reply
            // arrives later.
            if (resFuture == null) {// no future: the call already returned its response
                if (isSyn) {
                    WrappedMessageCache.getInstance().removeSynCache(msgId);
                }
                wm.setOuterMsg(response);
                outerMessageRecvQ.putJob(wm);
            }
            log.info("@1-2(ID:{}) Send doNioSupportedRequest(inner >> Outer)...OK", wm.getId());

        } catch (BusinessException be) {
            wm.setFault(be);
            log.error(be.getMessage(), be);
            // Each failure branch removes the synchronous entry, so a failed call leaves no
            // wrapper in the sync cache.
            if (isSyn) {
                WrappedMessageCache.getInstance().removeSynCache(msgId);
            }
            innerExceptionHandler.handleBusinessException(wm, be.getRetcode(), be.getMemo());
        } catch (SocketTimeoutException e) {
            wm.setFault(e);
            log.error(e.getMessage(), e);
            if (isSyn) {
                WrappedMessageCache.getInstance().removeSynCache(msgId);
            }
            innerExceptionHandler.handleTimeoutException(wm);
        } catch (TimeoutException e) {
            wm.setFault(e);
            log.error(e.getMessage(), e);
            if (isSyn) {
                WrappedMessageCache.getInstance().removeSynCache(msgId);
            }
            innerExceptionHandler.handleTimeoutException(wm);
        } catch (RpcException e) {
            wm.setFault(e);
            log.error(e.getMessage(), e);
            if (isSyn) {
                WrappedMessageCache.getInstance().removeSynCache(msgId);
            }
            innerExceptionHandler.handleConnectException(wm);
        } catch (ConnectException ce) {
            wm.setFault(ce);
            log.error(ce.getMessage(), ce);
            if (isSyn) {
                WrappedMessageCache.getInstance().removeSynCache(msgId);
            }
            innerExceptionHandler.handleConnectException(wm);
        } catch (Throwable e) {
            wm.setFault(e);
            log.error(e.getMessage(), e);
            if (isSyn) {
                WrappedMessageCache.getInstance().removeSynCache(msgId);
            }
            innerExceptionHandler.handleDefaultException(wm);
        }
    }

    protected void doNioUnsupportedRequest(WrappedMessage wm) {

        try {
            // The notify flag is read from the request before the blocking call, which receives
            // the whole wrapper.
            boolean isNotify = wm.getOuterMsg().isNotify();
            // Blocking request through the local client
            synBioClient.doSynRequest(wm);
            if (isNotify) {// notifications expect no response

                log.info("\u901a\u77e5\u7c7b\u6d88\u606f\u5bf9\u8c61\u5904\u7406\u5b8c\u6210...,\u5904\u7406\u7ed3\u675f!");
            } else {
                // Non-notification wrappers are handed to the receive queue after the blocking
                // call returns.
                outerMessageRecvQ.putJob(wm);
            }
        } catch (BusinessException be) {
            wm.setFault(be);
            log.error(be.getMessage(), be);
            innerExceptionHandler.handleBusinessException(wm, be.getRetcode(), be.getMemo());
        } catch (ConnectException ce) {
            wm.setFault(ce);
            log.error(ce.getMessage(), ce);
            innerExceptionHandler.handleConnectException(wm);
        } catch (SocketTimeoutException ste) {
            wm.setFault(ste);
            log.error(ste.getMessage(), ste);
            innerExceptionHandler.handleTimeoutException(wm);
        } catch (Throwable e) {
            wm.setFault(e);
            log.error(e.getMessage(), e);
            innerExceptionHandler.handleDefaultException(wm);
        }
    }


    protected void doResponse(WrappedMessage wm) {
        try {
            // The state is set before conversion only when no fault is recorded; the finally block
            // sets it again whether the conversion succeeds or throws.
            if (!wm.isFault()) {
                wm.setState(StateEnum.INNER2OUTER_OUTER);
            }
            log.info("@2-1({}) Recv Inner Response", wm.getId());
            MessageSpecInf outerMsg = null;
            try {
                outerMsg = messageAdapter.cvtInnerToOuter(wm, wm.getInTarget(), true);
            } finally {
                wm.setState(StateEnum.INNER2OUTER_OUTER);
            }
            wm.setOuterMsg(outerMsg);
            log.info("@2-2({}) Convert Inner >> Outer ...OK", wm.getId());
            // RESPONSE_OUTER marks the conversion as done before delivery starts.
            wm.setState(StateEnum.RESPONSE_OUTER);
            if (outerMsg.isDiy()) {
                doDiyBusinessResponse(wm);
            } else {
                // The mode comes from the converted outer message, and null falls back to
                // defResMode.
                if (RpcInf.RPCMODE.SYNMODE.equals(getResMode(wm.getOuterMsg()))) {
                    doSynResponse(wm);
                    log.info("@2-3({}) Send Response(Syn >>Outer) ...OK", wm.getId());
                } else {
                    doAsyResponse(wm);
                    log.info("@2-3({}) Send Response(Asy >>Outer) ...OK", wm.getId());
                }
            }
        } catch (Throwable e) {
            // Any failure in conversion or delivery only records the fault, logs it and closes the
            // wrapper's source; no innerExceptionHandler method is called on this path.
            wm.setFault(e);
            log.error(e.getMessage(), e);
            wm.closeSource();
        }
    }

    protected void doSynResponse(WrappedMessage wm) throws Exception {
        ResponseCallback back = wm.getBack();
        // Without a callback the response is dropped after a warning.
        if (back == null) {
            log.warn("\u56de\u8c03\u63a5\u53e3\u4e3a\u7a7a,\u4e0d\u80fd\u56de\u590d\u54cd\u5e94\u5185\u5bb9!");
            return;
        }
        log.debug("doSynResponse()...{}", back);
        back.response(wm.getOuterMsg());
    }

    protected void doAsyResponse(WrappedMessage wm) throws Exception {
        Target outTarget = wm.getOutTarget();
        Validate.notNull(outTarget, "doAsynResponse wm.getOutTarget() must not be null");
        log.debug("doAsynResponse()...{}", outTarget);

        Object target = outTarget.getTarget();
        Validate.notNull(target, "outTarget.getTarget() is null");
        // MessageAdapter.getMethod supplies a ReflectASM MethodAccess for the target class, and
        // invoke calls the method named by getTargetMethod with the outer message and the wrapper
        // id as a string, so id 42 is passed as "42".
        MethodAccess ma = MessageAdapter.getMethod(target.getClass());

        // Mark the RPC context as an asynchronous response while invoking the target
        RpcContext.getContext().set("asyn_response", "true");
        try {
            ma.invoke(target, outTarget.getTargetMethod(), new Object[]{wm.getOuterMsg(), wm.getId() + ""});
        } finally {
            RpcContext.getContext().set("asyn_response", null);
        }
    }

    public void setSynBioClient(SynRequesterInf synBioClient) {
        this.synBioClient = synBioClient;
    }

    protected RpcInf.RPCMODE getResMode(MessageSpecInf msg) {
        // Example: a message whose getResMode returns null yields defResMode, which starts as
        // SYNMODE, while a non-null mode is returned unchanged.
        RpcInf.RPCMODE resMode = msg.getResMode();
        return resMode == null ? defResMode : resMode;
    }

}
