/*
 * Dynamic-proxy handler that turns each call on a proxied service interface into a WrappedMessage
 * and puts it on the inner receive queue. It chooses the outbound conversion target by method name
 * and falls back to a global entry. It also stamps the queue entry time used by timeout checks and
 * attaches the callback found in the Dubbo RpcContext. invoke always returns null; the result
 * arrives later through that callback.
 */
package com.talrinor.front.core.impl;

import com.alibaba.dubbo.common.utils.ReflectUtils;
import com.alibaba.dubbo.rpc.RpcContext;
import com.talrinor.front.core.InitiativeQueueService;
import com.talrinor.front.dubbo.exchange.asyn.WrapperAsynInvoker;
import com.talrinor.front.message.InnerRequest;
import com.talrinor.front.message.Target;
import com.talrinor.front.message.WrappedMessage;
import com.talrinor.front.rpc.ResponseCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Dubbo接入方接口方法被调用时的代理处理器，将请求包装后放入内部接收队列
 */
public class InServiceProxyHandler implements InvocationHandler, ApplicationContextAware {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	ApplicationContext applicationContext;
	private InitiativeQueueService innerMessageRecvQ;
	private Map<String, Target> outTransMap = new ConcurrentHashMap<String, Target>();

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Class<?> inter = method.getDeclaringClass();
		logger.info("Service proxy method [{}].[{}] ", inter.getName(), ReflectUtils.getDesc(method));
		
		InnerRequest req = new InnerRequest(method.getName(), args);
		final WrappedMessage wm = new WrappedMessage(req.getId());

		Target target = null;
		//按方法名查找转换目标，找不到时使用全局转换目标
		if(outTransMap.containsKey(method.getName())) {
			target = outTransMap.get(method.getName());
		} else {
			// If neither the method name nor the global key is mapped, the target stays null and
			// the message is queued without one.
			target = outTransMap.get("(TRANSFORM_GLOBAL_KEY)");
		}
		wm.setOutTarget(target);
		wm.setInnerMessage(req);
		wm.setEnterQTime(System.currentTimeMillis());
		wm.setBack((ResponseCallback)RpcContext.getContext().get(WrapperAsynInvoker.ASYN_INVOKER_KEY));
		innerMessageRecvQ.putJob(wm);
		
	    return null;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
		// The context must define a bean named innerMessageRecvQ; if it is missing, getBean
		// throws, and a bean of another type fails the cast.
		innerMessageRecvQ = (InitiativeQueueService) this.applicationContext.getBean("innerMessageRecvQ");
	}

    /**
     * Entries with the same method name replace earlier ones, and ConcurrentHashMap rejects null
     * keys or values with NullPointerException.
     */
    public void addOutTransMap(Map<String, Target> map){
    	outTransMap.putAll(map);
    }

}
