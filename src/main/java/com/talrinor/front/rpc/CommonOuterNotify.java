/*
 * Completion callbacks for requests sent from the inner side to an outer interface. On a normal
 * return, an asynchronous reply gets a new WrappedMessage, and a synchronous one takes its pending
 * message from the cache by id. On an error, the pending message comes from the asynchronous cache
 * by the request's message ID or from the synchronous cache by id, and it gets an InnerResponse
 * plus the fault. In both cases the result goes onto the outer receive queue, which must be
 * injected first.
 */
package com.talrinor.front.rpc;

import com.talrinor.front.core.InitiativeQueueService;
import com.talrinor.front.core.WrappedMessageCache;
import com.talrinor.front.inf.AsyMessageSpecInf;
import com.talrinor.front.message.InnerResponse;
import com.talrinor.front.message.MessageSpecInf;
import com.talrinor.front.message.WrappedMessage;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonOuterNotify{
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    private InitiativeQueueService outerMessageRecvQ;

    public InitiativeQueueService getOuterMessageRecvQ() {
        return outerMessageRecvQ;
    }

    public void setOuterMessageRecvQ(InitiativeQueueService outerMessageRecvQ) {
        this.outerMessageRecvQ = outerMessageRecvQ;
    }

    /**
     * 处理外部接口的正常返回
     *
     * @param ret 返回值
     * @param req 原始请求消息
     * @param id  同步缓存中对应的消息ID
     *
     */
    public void outerOnreturn(MessageSpecInf ret, MessageSpecInf req, String id){
        log.info("return : {}",ret);
        WrappedMessage wm = null;
        // The reply's type decides the path: an asynchronous reply has no cached entry, so id is
        // not used here.
        if (ret instanceof AsyMessageSpecInf) {
            // 异步消息，新建包装消息
            wm = new WrappedMessage();
        } else {
            // 同步消息
            wm = WrappedMessageCache.getInstance().removeSynCache(id);
            // Throws NullPointerException when nothing is cached under id, so no empty wrapper
            // reaches the queue.
            Validate.notNull(wm);
        }
        wm.setOuterMsg(ret);
        outerMessageRecvQ.putJob(wm);
    }

    /**
     * 处理异常，针对返回接口异常的封装方法
     */
    public void outerOnthrow(Throwable ex, MessageSpecInf req, String id){
        WrappedMessage wm = null;
        // Here the request's type picks the cache, whereas the return path tests the reply's type.
        if (req instanceof AsyMessageSpecInf) {
            // 异步消息
            AsyMessageSpecInf asyMsg = (AsyMessageSpecInf) req;
            wm = WrappedMessageCache.getInstance().removeAsynCache(asyMsg.getMsgId());
            log.error("@1-2(ID:{}) Send Asy Msg Request(inner >> Outer)... receive error :{}",
                    wm.getId(),ex.getLocalizedMessage());
        } else {
            // 同步消息
            wm = WrappedMessageCache.getInstance().removeSynCache(id);
            log.error("@1-2(ID:{}) Send Syn Msg Request(inner >> Outer)... receive error {}",
                    wm.getId(),ex.getLocalizedMessage());
        }

        // Copies the request's function code and body so the receiver can tell which request
        // failed.
        InnerResponse res = new InnerResponse(req.getFuncode(), req.getBodyObject());
        wm.setOuterMsg(res);
        // 发生异常，需要告知对方，对应哪一次请求发生了异常
        wm.setFault(ex);
        outerMessageRecvQ.putJob(wm);
    }


}
