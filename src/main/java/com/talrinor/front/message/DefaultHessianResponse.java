/*
 * HTTP response carrying the outcome of a Hessian call: either a normal result object, or a fault
 * with a code, a message and an exception. The fault flag is switched by whichever of setResponse
 * or setFault ran last. When built from a request, it copies the header type, method name,
 * argument list and every HX- prefixed header, so these travel back with the reply. toString
 * mirrors the request's format and then adds either the fault details or the result.
 */
package com.talrinor.front.message;

import com.talrinor.remoting.codec.hessian.HessianMessage;
import com.talrinor.remoting.codec.hessian.HessianResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * @see DefaultHttpResponse
 * @see HessianResponse
 * 
 */
public class DefaultHessianResponse extends DefaultHttpResponse implements
		HessianResponse {
	private HessianMessage.HeaderType headerType;
	private String methodName;
	private List<Object> args;
	private boolean fault; // 是否异常
	private String faultCode;// 异常编码
	private String faultMessage; // 异常信息
	private Object response; // 返回结果
	private Throwable exception; // 抛出的异常对象

	public DefaultHessianResponse() {
		this.headerType = HessianMessage.HeaderType.HESSIAN_2;
	}

	public DefaultHessianResponse(HessianMessage request) {
		// The argument list reference is shared with the request, not copied.
		this(request.getHeaderType(), request.getMethodName(), request
				.getArgs());
		// Only DefaultHttpMessage requests expose headers, so other HessianMessage types
		// contribute no HX- headers.
		if (request instanceof DefaultHttpMessage) {
			for (Map.Entry<String, List<String>> e : ((DefaultHttpMessage) request)
					.getHeaders().entrySet()) {
				if (!e.getKey().startsWith(DefaultHessianRequest.CUSTOM_HEADER_KEY))
					continue;
				for (String value : e.getValue())
					setHeader(e.getKey(), value);
			}
		}
	}

	DefaultHessianResponse(HessianMessage.HeaderType headerType,
			String method, List<Object> args) {
		super();
		this.headerType = headerType;
		this.methodName = method;
		this.args = args;
	}

	public InputStream getInputStream() throws IOException {
		ByteBuffer buffer = getContent();
		// When no content has been set, the result is an empty stream rather than an error.
		return new ByteArrayInputStream(buffer != null ? buffer.array() : new byte[0]);
	}

	public void setResponse(Object response) {
		// Clearing the fault flag leaves faultCode and faultMessage as they were; toString ignores
		// them while fault is false.
		this.response = response;
		this.fault = false;
	}

	public void setFault(String code, String message, Throwable e) {
		this.faultCode = code;
		this.faultMessage = message;
		this.exception = e;
		this.fault = true;
	}

	public boolean isFault() {
		return fault;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultMessage() {
		return faultMessage;
	}

	public Throwable getException() {
		return exception;
	}

	public Object getResponse() {
		return response;
	}

	public String getMethodName() {
		return methodName;
	}

	public List<Object> getArgs() {
		return args;
	}

	public HessianMessage.HeaderType getHeaderType() {
		return headerType;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (methodName != null)
			sb.append(methodName);
		for (Map.Entry<String, List<String>> e : this.getHeaders().entrySet()) {
			if (!e.getKey().startsWith(DefaultHessianRequest.CUSTOM_HEADER_KEY))
				continue;
			for (String value : e.getValue())
				sb.append(',').append(value);
		}
		// In fault mode any earlier result is not printed; for example, method m with fault code
		// E1 and message bad gives "m,E1,bad".
		if (fault) {
			if (faultCode != null)
				sb.append(',').append(faultCode);
			if (faultMessage != null)
				sb.append(',').append(faultMessage);
		} else if (response != null) {
			try {
				sb.append(',').append(response);
			} catch (RuntimeException e) {
			}
		}
		return sb.toString();
	}

}
