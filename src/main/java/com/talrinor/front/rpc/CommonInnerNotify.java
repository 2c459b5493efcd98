/*
 * Callbacks for a synchronous Dubbo call to the inner side. Each one reads the cache ID from the
 * RPC context attachment and takes the pending WrappedMessage out of the synchronous cache. It
 * swaps the message's InnerRequest for an InnerResponse and puts the message on the injected
 * receive queue. The normal path stores the returned value as the response, while the error path
 * stores the Throwable as the fault.
 */
package com.talrinor.front.rpc;

import com.alibaba.dubbo.rpc.RpcContext;
import com.talrinor.front.core.InitiativeQueueService;
import com.talrinor.front.core.WrappedMessageCache;
import com.talrinor.front.message.InnerRequest;
import com.talrinor.front.message.InnerResponse;
import com.talrinor.front.message.WrappedMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现Dubbox的接口调用，实现后台业务调用回调;
 * 注意：增加异常回调函数和普通回调函数
 *
 */
public class CommonInnerNotify{
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	private InitiativeQueueService innerMessageRecvQ;


	public void setInnerMessageRecvQ(InitiativeQueueService innerMessageRecvQ) {
		this.innerMessageRecvQ = innerMessageRecvQ;
	}


	public void innerOnreturn(Object ret, Object... req){
		log.info("Front recv Inner response ({})",ret);
		// The ID travels as an invocation attachment, so it is only available while RpcContext
		// holds the current call's context.
		String id = RpcContext.getContext().getAttachment(WrappedMessageCache.NAME_KEY);

		log.debug("Get WrappedMessageCache ID {}",id);
		// 同步消息
		WrappedMessage wm = WrappedMessageCache.getInstance()
				.removeSynCache(id);
		// The cached inner message must be the original InnerRequest, or this cast fails.
		InnerRequest ir = (InnerRequest) wm.getInnerMessage();
		InnerResponse res = new InnerResponse(ir);
		res.setResponse(ret);//增加response数据区

		// The response replaces the request in the same wrapper, so queue consumers get the
		// original routing along with the reply.
		wm.setInnerMessage(res);

		innerMessageRecvQ.putJob(wm);
	}

	public void innerOnthrow(Throwable ex, Object... req){
		log.error("Front recv Inner Response error ", ex);
		String id = RpcContext.getContext().getAttachment(WrappedMessageCache.NAME_KEY);
		log.debug("Get WrappedMessageCache ID {}",id);
		// 同步消息
		WrappedMessage wm = WrappedMessageCache.getInstance()
				.removeSynCache(id);

		InnerRequest ir = (InnerRequest) wm.getInnerMessage();
		InnerResponse res = new InnerResponse(ir);

		wm.setInnerMessage(res);
		// 发生异常，需要告知对方，对应哪一次请求发生了异常
		wm.setFault(ex);

		innerMessageRecvQ.putJob(wm);

	}
}
