/*
 * Sends a prepared Dubbo Response back over a channel once an asynchronous InnerResponse arrives,
 * after copying that reply's value, and any fault, into the Response's RpcResult. setResponse must
 * be called before response(); the Response goes out only while the channel is open.
 */
package com.talrinor.front.dubbo.exchange.asyn;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.RpcResult;
import com.talrinor.front.message.InnerResponse;
import com.talrinor.front.rpc.ResponseCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrapperAsynInvoker implements ResponseCallback{
	
	private static final Logger log = LoggerFactory.getLogger(WrapperAsynInvoker.class);
	
	private Channel channel;
	
	private Response response;

	public static final String ASYN_INVOKER_KEY = "ASYN_INVOKER_KEY";
	
	public WrapperAsynInvoker(Channel channel){
		this.channel = channel;
	}
	
	public void setResponse(Response response){
		this.response = response;
	}
	
	@Override
    public void response(Object msg) {
		InnerResponse res = (InnerResponse)msg;
		// Without a prepared Response nothing is sent and the callback ends here.
		if(response == null){
			log.error("inner Asyn response error : response is null");
			return;
		}

		// A missing result or a null message sends the Response unchanged; a fault also sets an
		// exception built from its code and message.
		if (response.getResult() != null && res != null) {
			((RpcResult) response.getResult()).setValue(res.getResponse());
			
			if (res.isFault()) {
                RuntimeException t =
                        new RuntimeException("errCode:" + res.getCode() + ",errMsg:"
                                + res.getMsg(), res.getException());
                ((RpcResult) response.getResult()).setException(t);
            }
		}

		try {
		    if (!channel.isClosed()) {
		        channel.send(response);
		    } else {
		        log.error("send inner response error : channel was closed.");
		    }
		} catch (RemotingException e) {
		    throw new RuntimeException("send inner response error :",e);
		} finally {
		    // Runs even when sending throws, so the channel is checked for removal after every
		    // attempt.
		    AsynExchangeChannel.removeChannelIfDisconnected(channel);
		}
	}
	
}
