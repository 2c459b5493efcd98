/*
 * Handles messages on the inner send queue. A request is converted from its outer message into an
 * inner argument and invoked on the inner target through ReflectASM. A synchronous result is
 * wrapped as an InnerResponse and put back on the inner receive queue; an asynchronous call leaves
 * the message in the sync cache. Requests whose isNioSupported is false go to doDiyRequest
 * instead. Responses are delivered to the callback stored on the message. Each failure in
 * doRequest records the fault, drops the cache entry and is reported by kind to the outer
 * exception helpers.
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
import com.talrinor.front.inf.SynRequesterInf;
import com.talrinor.front.message.InnerRequest;
import com.talrinor.front.message.InnerResponse;
import com.talrinor.front.message.StateEnum;
import com.talrinor.front.message.Target;
import com.talrinor.front.message.WrappedMessage;
import com.talrinor.front.rpc.ResponseCallback;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerMessageSendQHandler extends AbstractMessageQueueHandler{

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private SynRequesterInf synBioClient;

	@Override
	public void onData(Object data) {
        WrappedMessage wm = (WrappedMessage)data;
        checkWrappedMessage(wm);
        
        // A null inner message is treated as a request, and doRequest creates the inner message.
        if (wm.getInnerMessage() != null && wm.getInnerMessage().isRes()) {
            doResponse(wm);
        } else {
            doRequest(wm);
        }  

	}
	
    protected void doRequest(WrappedMessage wm) {
        // wmId stays null until the message is cached, so the catch blocks only remove an entry
        // that was actually added.
        String wmId = null;
        try {
			wm.setState(StateEnum.OUTER2INNER_OUTER);
			log.info("@1-2(ID:{}) Send Request >> Inner doRequest", wm.getId());
			Object inner = messageAdapter.cvtOuterToInner(wm, wm.getInTarget(), true);
			String outerFunc = wm.getOuterMsg().getFuncode();
			InnerRequest request = new InnerRequest(outerFunc, inner);
			wm.setInnerMessage(request);
			if (request.isNioSupported()) {
				//准备调用内部服务
				wm.setState(StateEnum.CALL_INNER);
				// The generated id is attached to the RpcContext under WM_ID so that it travels
				// with the outgoing call.
				wmId = WrappedMessageCache.getInstance().put2SynCache(wm);
				RpcContext.getContext().setAttachment(WrappedMessageCache.NAME_KEY, wmId);	
				log.debug("Set WrappedMessageCache ID {}",wmId);			
				Target inTarget = wm.getInTarget();
				Validate.notNull(inTarget);
				//真正发送
				Object target = inTarget.getTarget();
				Validate.notNull(target);
				MethodAccess ma = MessageAdapter.getMethod(target.getClass());
				// The target method is looked up by name and called with the single converted
				// argument.
				Object ret = ma.invoke(target, inTarget.getTargetMethod(), inner);
				//如果是异步调用，实际结果通过 RpcContext 中的 Future 返回
				Future resFuture = RpcContext.getContext().getFuture();
				//同步调用，无需等待响应
				if(resFuture == null) {
					//同步反馈，直接放回内部接收队列
        			log.info("Front recv Inner response ({}) (by injvm or syn)", ret);
					//放弃WrappedMessage缓存实体
					WrappedMessageCache.getInstance().removeSynCache(wmId);
					// This branch runs only when the RpcContext held no Future. The return value
					// becomes the InnerResponse and re-enters the inner receive queue, which
					// forwards responses to the outer send queue.
					InnerRequest ir = (InnerRequest)wm.getInnerMessage();
					InnerResponse res = new InnerResponse(ir);
					res.setResponse(ret);
					wm.setInnerMessage(res);
					innerMessageRecvQ.putJob(wm);
				}
			} else {
	            doDiyRequest(wm);
			}
		} catch (BusinessException e) {
			// Each catch records the fault and removes the cache entry if one was added; removing
			// an id that is already gone just returns null. Timeouts go to the timeout helper,
			// RpcException and ConnectException to the connect helper, and anything else to the
			// default helper.
			wm.setFault(e);
			log.error(e.getMessage(), e);
			if (wmId != null) {
				WrappedMessageCache.getInstance().removeSynCache(wmId);
			}
			handleOuterRequestBusinessException(wm, e.getRetcode(), e.getMemo());
		} catch (SocketTimeoutException e) {
			wm.setFault(e);
			log.error(e.getMessage(), e);
			if (wmId != null) {
				WrappedMessageCache.getInstance().removeSynCache(wmId);
			}
			handleOuterRequestTimeoutException(wm);
		} catch (TimeoutException e) {
            wm.setFault(e);
			log.error(e.getMessage(), e);
			if (wmId != null) {
				WrappedMessageCache.getInstance().removeSynCache(wmId);
			}
			handleOuterRequestTimeoutException(wm);
        } catch (RpcException e) {
            wm.setFault(e);
			log.error(e.getMessage(), e);
			if (wmId != null) {
				WrappedMessageCache.getInstance().removeSynCache(wmId);
			}
			handleOuterRequestConnectException(wm);
        } catch (ConnectException e) {
            wm.setFault(e);
			log.error(e.getMessage(), e);
			if (wmId != null) {
				WrappedMessageCache.getInstance().removeSynCache(wmId);
			}
			handleOuterRequestConnectException(wm);
        } catch (Throwable e) {
			wm.setFault(e);
			log.error(e.getMessage(), e);
			if (wmId != null) {
				WrappedMessageCache.getInstance().removeSynCache(wmId);
			}
			handleOuterRequestDefaultException(wm);
		}
    }

    protected void doResponse(WrappedMessage wm) {
		try {
	        wm.setState(StateEnum.RESPONSE_INNER);
	        ResponseCallback rcb = wm.getBack();
	        // Without a callback, the response is dropped after a warning.
	        if(wm.getBack() == null) {
	        	log.warn("InnerMessageSendQHandler doResponse.getBack() is null");
	        	return;
	        }
	        InnerResponse response = (InnerResponse)wm.getInnerMessage();
	        log.info("(ID:{})doResponse({})", wm.getId(),response.getClass().getName());
	        rcb.response(response);
	        log.info("@2-3(ID:{}) Send Response(>>Inner) ...OK", wm.getId());
        } catch (Throwable e) {
        	// Errors during delivery are only logged and stored on the message; no exception
        	// handler is called.
        	log.error("@2-3(ID:{}) Send Response(>>Inner) ...error", wm.getId(), e);
			wm.setFault(e);
		}
	}
	
	/**
	 * Exceptions from either step reach doRequest's catch blocks; the message is re-queued on the
	 * inner receive queue after the requester returns.
	 */
	protected void doDiyRequest(WrappedMessage wm) throws Exception {
		synBioClient.doSynRequest(wm);
		innerMessageRecvQ.putJob(wm);
	}

	public void setSynBioClient(SynRequesterInf synBioClient) {
		this.synBioClient = synBioClient;
	}
}
