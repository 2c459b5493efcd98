/*
 * HTTP request that also carries a Hessian call: a method name, its argument list, and a header
 * type that defaults to Hessian 2. The body bytes come from the inherited content buffer. toString
 * builds a compact log line from the method, the HX- prefixed header values and the arguments,
 * joined by commas.
 */
package com.talrinor.front.message;

import com.talrinor.remoting.codec.hessian.HessianMessage;
import com.talrinor.remoting.codec.hessian.HessianRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * @see com.talrinor.front.message.DefaultHttpRequest
 * @see com.talrinor.remoting.codec.hessian.HessianRequest
 */
public class DefaultHessianRequest extends DefaultHttpRequest implements HessianRequest { 

	/** 自定义头的前缀，带此前缀的头会出现在 toString 中 */
	public static final String CUSTOM_HEADER_KEY = "HX-";
	private HessianMessage.HeaderType headerType = HessianMessage.HeaderType.HESSIAN_2;
	private String methodName;
	private List<Object> args;
	
	public DefaultHessianRequest() {}
	
	public DefaultHessianRequest(String method, Object...args) {
		this.methodName = method;
		// Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove
		// through getArgs() throws UnsupportedOperationException.
		this.args = Arrays.asList(args);
	}
	
	public void setHeaderType(HessianMessage.HeaderType headerType) {
		this.headerType = headerType;
	}
	
	public InputStream getInputStream() throws IOException {
		// array() returns the whole backing array regardless of the buffer's position and limit.
		return new ByteArrayInputStream(this.getContent().array());
	}

	@Override
	public String getMethodName() {
		return methodName;
	}

	@Override
	public List<Object> getArgs() {
		return args;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setArgs(List<Object> args) {
		this.args = args;
	}

	@Override
	public HessianMessage.HeaderType getHeaderType() {
		return headerType;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (methodName != null) sb.append(methodName);
		for(Map.Entry<String, List<String>> e : this.getHeaders().entrySet()) {
			if (!e.getKey().startsWith(CUSTOM_HEADER_KEY)) continue;
			for (String value : e.getValue())
				sb.append(',').append(value);
		}
		if (args != null) {
			for (Object arg : args) {
				try {
					// The comma is appended before the argument's toString runs, so an argument
					// whose toString throws is skipped but leaves its comma; for example, method m
					// with args "a" and such an argument gives "m,a,".
					sb.append(',').append(arg);
				} catch (RuntimeException e) {
				}
			}
		}
		return sb.toString();
	}

}
