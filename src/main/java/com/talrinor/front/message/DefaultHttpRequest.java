/*
 * Mutable HTTP request holding method, URI, protocol version, remote address and body. The body
 * lives both as the parent's content buffer and as an Apache HttpEntity. getEntity builds the
 * entity from the content on first use and caches it, while decodeCompleted copies a set entity
 * back into the content buffer. normalize fills Host and Content-Length before the headers are
 * written.
 */
package com.talrinor.front.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.RequestLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 实现简单的http请求对象
 * 
 * 
 * @see org.apache.http.HttpEntityEnclosingRequest
 * @see com.talrinor.front.message.DefaultHttpMessage
 */
public class DefaultHttpRequest extends DefaultHttpMessage implements HttpEntityEnclosingRequest {
	private String method;
	private String requestUri;
	private InetSocketAddress remoteAddress;
	/**
	 * Transient, so it is not serialized; getEntity rebuilds it from the content when it is null.
	 */
	private transient HttpEntity entity;

	public void setRequestLine(RequestLine requestLine) {
		this.method = requestLine.getMethod();
		this.requestUri = requestLine.getUri();
		setProtocolVersion(requestLine.getProtocolVersion());
	}

	@Override
	public RequestLine getRequestLine() {
		// Built fresh on each call from the stored fields, so later setMethod or setRequestUri
		// changes show up here.
		return new BasicRequestLine(method, requestUri, getProtocolVersion());
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(InetSocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/**
	 * 写出请求头之前补全 Host 与 Content-Length
	 */
	public void normalize() throws IOException {
		if (!containsHeader(HTTP.TARGET_HOST) && remoteAddress != null) {
			setHeader(HTTP.TARGET_HOST, remoteAddress.getHostString() + ":" + remoteAddress.getPort());
		}
		if (!containsHeader(HTTP.CONTENT_LEN) && !containsHeader(HTTP.TRANSFER_ENCODING)) {
			// The length is the entity stream's available(); for the byte-array stream getEntity
			// builds over 12 content bytes, this is "12". It is skipped when Transfer-Encoding is
			// set, since the two headers must not appear together.
			setHeader(HTTP.CONTENT_LEN, String.valueOf(getEntity().getContent().available()));
		}
	}

	@Override
	public boolean expectContinue() {
		return false;
	}

	@Override
	public HttpEntity getEntity() {
		// 与 DefaultHttpResponse 相同：首次使用时由当前内容构造
		if (this.entity == null) {
			BasicHttpEntity httpEntity = new BasicHttpEntity();
			// array() takes the content buffer's whole backing array, whatever its position or
			// limit. No content gives an empty body.
			httpEntity.setContent(new ByteArrayInputStream(this.getContent() != null ? this.getContent().array() : new byte[0]));
			httpEntity.setContentType(this.getContentType());
			this.entity = httpEntity;
		}
		return this.entity;
	}

	@Override
	public void setEntity(HttpEntity entity) {
		this.entity = entity;
		// The entity's content type, when present, replaces the stored one, so both views of the
		// body agree.
		if (entity.getContentType() != null) {
			this.setContentType(entity.getContentType().getValue());
		}
	}

	@Override
	public void decodeCompleted() {
		try {
			// With no entity, the content becomes an empty buffer rather than null; a read failure
			// becomes a RuntimeException.
			byte[] bytes = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
			setContent(ByteBuffer.wrap(bytes));
		} catch (IOException e) {
			throw new RuntimeException("DefaultHttpRequest.setContent error", e);
		}
	}

	@Override
	public Charset getEntityCharset() {
		// When the entity declares no content type, the charset of the default text content type
		// is used.
		return ContentType.getOrDefault(entity).getCharset();
	}
}
