/*
 * Wraps one HTTP request or response as a synchronous message, keeping a single DefaultHttpMessage
 * that the getters and setters delegate to. Request constructors build a DefaultHttpRequest from a
 * URI and method, and response constructors build a DefaultHttpResponse from a status code. Both
 * mark the message keep-alive and HTTP/1.1. Both set the content type, then the body and its
 * Content-Length, then the caller's extra headers. The shorter constructors fill in a null body
 * and text/plain for the arguments they omit.
 */
package com.talrinor.front.message;

import com.talrinor.commons.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;

public abstract class HttpMessageAbstract  extends SynMessageAbstract{
	
	/**
	 * Used by the request and response constructors that take no content type.
	 */
	private static final String DEFAULT_CONTENT_TYPE = "text/plain";
	/**
	 * Set by every constructor except the no-arg one; until setHttpMessage is called on such an
	 * instance, any method that delegates here has no message to work on.
	 */
	private DefaultHttpMessage httpMessage;
	/**
	 * A null map adds nothing; each entry goes through addHeader, so the caller's headers are
	 * added on top of what the constructor already set.
	 */
	public void addHeaders(Map<String,String> headers){
		if(headers != null){
			for(Map.Entry<String, String> entry :headers.entrySet()){
				addHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Http请求
	 * @param requestUri 请求的uri和参数
	 * @param method post|get
	 * @param contentType http header
	 * @param body body 可以为null。如果body为null，将Content-Length设为0
	 * @param headers http header
	 */
	public HttpMessageAbstract(String requestUri,String method,String contentType,byte[] body,Map<String,String> headers){
		Validate.notNull(requestUri, "requestUri=null");
		Validate.notNull(method, "method=null");
		DefaultHttpRequest httpRequest= new DefaultHttpRequest();
		httpMessage = httpRequest;
		httpRequest.setRequestUri(requestUri);
		httpRequest.setMethod(method);
		// Requests always start keep-alive and HTTP/1.1, whatever the headers map holds.
		httpRequest.setKeepAlive(true);
		httpRequest.setProtocolVersion(HttpVersion.HTTP_1_1);
		// The content type is set before the body, and the caller headers come last of the three
		// steps.
		setContentType(contentType);
		setContent(body);
		addHeaders(headers);
	}
	/**
	 * @param requestUri
	 * @param method
	 * @param contentType
	 * @param body
	 */
	public HttpMessageAbstract(String requestUri,String method,String contentType,byte[] body){
		this(requestUri,method,contentType,body,null);
	}
	/**
	 * 创建没有消息体的请求
	 * @param requestUri
	 * @param method
	 * @param contentType
	 */
	public HttpMessageAbstract(String requestUri,String method,String contentType){
		this(requestUri,method,contentType,null);
	}
	/**
	 * 创建没有消息体的请求，contentType=text/plain
	 * @param requestUri
	 * @param method
	 */
	public HttpMessageAbstract(String requestUri,String method){
		this(requestUri,method,DEFAULT_CONTENT_TYPE,null);
	}
	/**
	 * get请求
	 * @param requestUri
	 */
	public HttpMessageAbstract(String requestUri){
		this(requestUri,"GET",DEFAULT_CONTENT_TYPE,null);
	}
	public DefaultHttpMessage getHttpMessage() {
		return httpMessage;
	}
	public void setHttpMessage(DefaultHttpMessage httpMessage) {
		this.httpMessage = httpMessage;
	}
	/**
	 * Http响应
	 * @param code http response code
	 * @param contentType http header
	 * @param body body 可以为null。如果body为null，将Content-Length设为0
	 * @param headers http header
	 */
	public HttpMessageAbstract(int code,String contentType,byte[] body,Map<String,String> headers)
	{
		// Maps the numeric code to a status whose description becomes the response's reason
		// phrase, e.g. 404 gives the description registered for 404.
		HttpResponseStatus status=HttpResponseStatus.forId(code);
		DefaultHttpResponse httpResponse=new DefaultHttpResponse(code,status.getDescription());
		httpMessage=httpResponse;
		setContentType(contentType);
		setContent(body);
		addHeaders(headers);
		// Unlike the request path, version and keep-alive are set after the headers are added.
		httpResponse.setProtocolVersion(HttpVersion.HTTP_1_1);
		httpResponse.setKeepAlive(true);
	}
	/**
	 * @param code http response code
	 * @param contentType http header
	 * @param body
	 */
	public HttpMessageAbstract(int code,String contentType,byte[] body)
	{
		this(code,contentType,body,null);
	}
	/**
	 * 创建没有消息体的响应消息
	 * @param code
	 * @param contentType
	 */
	public HttpMessageAbstract(int code,String contentType)
	{
		this(code,contentType,null,null);
	}
	/**
	 * text/plain格式的没有消息体的http响应
	 * @param code
	 */
	public HttpMessageAbstract(int code)
	{
		this(code,DEFAULT_CONTENT_TYPE);
	}
	
	
	/**
	 * Leaves httpMessage null, so setHttpMessage must come before any call that delegates to it.
	 */
	public HttpMessageAbstract() {
	}
	
	ByteBuffer getContent(){
		return httpMessage.getContent();
	}
	
	/**
	 * Tries three spellings of the header in turn and returns the first that is present, or null
	 * if none are.
	 */
	public String getContentLength(){
		String slen = getHeader("Content-Length");
		if(slen==null)
			slen= getHeader("Content-length");
		if(slen==null)
			slen = getHeader("content-length");
		return slen;
	}
	
	public byte[] getBodyBinary() throws IOException{
		// A null content reads as an empty stream; otherwise the buffer's whole backing array is
		// read.
		InputStream is = new ByteArrayInputStream(getContent() != null ? getContent().array() : new byte[0]);
		byte[] bodyBinary = null;
		String slen = getContentLength();
		// With a length header the read is bounded by its parsed value, so a non-numeric header
		// makes Integer.parseInt throw NumberFormatException; without one the stream is read to
		// its end.
		if(slen!=null){
			bodyBinary =IOUtil.readFully(is,Integer.parseInt(slen));
		} else{
			bodyBinary = IOUtil.readFully(is);
		}
		return  bodyBinary;
	}
	
	/**
	 * A null body keeps any earlier content but still sets Content-Length to "0"; a 5-byte body
	 * gives "5". The buffer wraps the caller's array rather than copying it.
	 */
	public final void setContent(byte[] body){
		if(body!=null)
			httpMessage.setContent(ByteBuffer.wrap(body));
		httpMessage.setHeader("Content-Length",Integer.toString(body != null?body.length:0));
	}
	
	public String getContentType(){
		return httpMessage.getContentType();
	}
	
	/**
	 * A null type keeps the current content type.
	 */
	public final void setContentType(String type){
		if(type!=null)
			httpMessage.setContentType(type);
	}
	
	public String getHeader(String name){
		return httpMessage.getHeader(name);
	}
	
	public Map<String,List<String>> getHeaders(){
		return httpMessage.getHeaders();
	}
	
	public final void addHeader(String name,String value){
		httpMessage.addHeader(name,value);
	}
	
	/**
	 * Only valid on messages built as requests; the cast throws ClassCastException on a response.
	 */
	public final void setRequestUri(String uri){
		DefaultHttpRequest request=(DefaultHttpRequest)httpMessage;
		request.setRequestUri(uri);
	}
	
	public final String getRequestUri(){
		return ((DefaultHttpRequest)httpMessage).getRequestUri();
	}

	/**
	 * True only when the wrapped message implements Apache's HttpResponse interface.
	 */
	public final boolean isRes() {
		return httpMessage instanceof HttpResponse;
	}
	/**
	 * Returns null for anything that is not a DefaultHttpRequest, e.g. a response.
	 */
	public InetSocketAddress getRemoteAddress(){
		if(httpMessage instanceof DefaultHttpRequest){
			return ((DefaultHttpRequest)httpMessage).getRemoteAddress();
		}
		return null;
	}
}
