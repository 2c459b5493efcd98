/*
 * HTTP response that keeps its status as separate version, code and reason fields, plus a cached
 * StatusLine. Every status setter drops the cached line, and getStatusLine rebuilds it on demand.
 * The entity is built lazily from the inherited ByteBuffer content, and decodeCompleted copies the
 * entity back into content, so the two body forms are synced in the direction of whichever call
 * runs. normalize prepares the reply for a given request by setting the Connection, Date and
 * Content-Length headers.
 */
package com.talrinor.front.message;

import com.talrinor.front.util.HttpDateFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.ReasonPhraseCatalog;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtils;

/**
 * 实现简单的http响应对象
 * 
 * 
 * @see org.apache.http.HttpResponse
 * @see com.talrinor.front.message.DefaultHttpMessage
 */
public class DefaultHttpResponse extends DefaultHttpMessage implements HttpResponse {
	private ProtocolVersion ver;
	private int code;
	private String reasonPhrase;
	private transient HttpEntity entity;
	private transient ReasonPhraseCatalog reasonCatalog = EnglishReasonPhraseCatalog.INSTANCE;
	private Locale locale;
	private StatusLine statusline;

	public DefaultHttpResponse() {
		// The default status is 200 OK over HTTP/1.1.
		this(200, "OK");
	}

	public DefaultHttpResponse(int code, String reason) {
		this(HttpVersion.HTTP_1_1, code, reason);
	}

	public DefaultHttpResponse(ProtocolVersion ver, int code, String reason) {
		this(new BasicStatusLine(ver, code, reason));
	}

	public DefaultHttpResponse(StatusLine statusline) {
		this.statusline = Args.notNull(statusline, "Status line");
		this.ver = statusline.getProtocolVersion();
		this.code = statusline.getStatusCode();
		this.reasonPhrase = statusline.getReasonPhrase();
		this.locale = Locale.getDefault();
	}

	public HttpResponseStatus getStatus() {
		// The status object is looked up from the numeric code on every call.
		return HttpResponseStatus.forId(code);
	}

	public void setStatus(HttpResponseStatus status) {
		setStatus(status, status.getDescription());
	}

	public void setStatus(HttpResponseStatus status, String statusReasonPhrase) {
		if (status == null) {
			throw new NullPointerException("status");
		}
		this.code = status.getCode();
		// Only the code and reason change; the protocol version field stays as it was.
		setStatusReasonPhrase(statusReasonPhrase);
	}

	public void setStatusReasonPhrase(String statusReasonPhrase) {
		if (statusReasonPhrase == null)
			throw new NullPointerException("statusReasonPhrase");
		// Dropping the cached line makes the next getStatusLine call rebuild it from the fields.
		this.statusline = null;
		this.reasonPhrase = statusReasonPhrase;
	}

	public String getStatusReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * The status must be set before this call, because the Connection header depends on it, and
	 * Content-Length is measured from the entity as it stands. For a HEAD request, or a status
	 * that forbids a body, the entity is replaced by an empty one and the length stays 0.
	 */
	public void normalize(DefaultHttpRequest request) throws IOException {
		updateConnectionHeader(request);
		setHeader("Date", HttpDateFormat.getCurrentHttpDate());
		int contentLength = 0;
		if (isBodyAllowed(request)) {
			// available() on the lazily built ByteArrayInputStream gives the remaining byte count,
			// for example 12 for a 12-byte content buffer. For other entity streams, available()
			// may be only an estimate.
			contentLength = getEntity().getContent().available();
		} else {
			setEntity(new BasicHttpEntity());
		}
		// Content-Length is written unless a Transfer-Coding header is already present.
		if (!containsHeader("Transfer-Coding")) {
			setHeader("Content-Length",
					String.valueOf(contentLength));
		}
	}

	private void updateConnectionHeader(DefaultHttpRequest request) {
		// A status that forces closure overrides the request's keep-alive setting.
		if (getStatus().forcesConnectionClosure()) {
			setHeader("Connection", "Close");
		} else {
			if (request.isKeepAlive()) {
				setHeader("Connection",
						"Keep-Alive");
			} else {
				setHeader("Connection", "Close");
			}
		}
	}

	private boolean isBodyAllowed(HttpRequest request) {
		String method = request.getRequestLine().getMethod();
		// A null request method also rules out a body.
		return getStatus().allowsMessageBody() && method != null
				&& !"HEAD".equalsIgnoreCase(method);
	}

	@Override
	public StatusLine getStatusLine() {
		if (this.statusline == null) {
			// Rebuilt with HTTP/1.1 when no version is set; the reason may be null here.
			this.statusline = new BasicStatusLine(
					(this.ver != null) ? this.ver : HttpVersion.HTTP_1_1,
					this.code, this.reasonPhrase);
		}
		return this.statusline;
	}

	@Override
	public void setStatusLine(StatusLine statusline) {
		this.statusline = Args.notNull(statusline, "Status line");
		this.ver = statusline.getProtocolVersion();
		this.code = statusline.getStatusCode();
		this.reasonPhrase = statusline.getReasonPhrase();
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code) {
		// This overload also clears the reason phrase, so the rebuilt line carries a null reason.
		Args.notNegative(code, "Status code");
		this.statusline = null;
		this.ver = ver;
		this.code = code;
		this.reasonPhrase = null;
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code, String reason) {
		Args.notNegative(code, "Status code");
		this.statusline = null;
		this.ver = ver;
		this.code = code;
		this.reasonPhrase = reason;
	}

	@Override
	public void setStatusCode(int code) throws IllegalStateException {
		Args.notNegative(code, "Status code");
		this.statusline = null;
		this.code = code;
	}

	@Override
	public void setReasonPhrase(String reason) throws IllegalStateException {
		this.statusline = null;
		this.reasonPhrase = reason;
	}

	@Override
	public HttpEntity getEntity() {
		// The entity is built once, from the content present at the first call; later setContent
		// calls do not refresh it.
		if (this.entity == null) {
			BasicHttpEntity httpEntity = new BasicHttpEntity();
            httpEntity.setContent(new ByteArrayInputStream(this.getContent() != null ? this.getContent().array() : new byte[0]));
            httpEntity.setContentType(this.getContentType());
            this.entity = httpEntity;
		}
		return this.entity;
	}

	@Override
	public void setEntity(HttpEntity entity) {
		this.entity = entity;
		// The Content-Type header is copied from the entity only when the entity declares a
		// content type.
		if (entity.getContentType() != null){
			this.setContentType(entity.getContentType().getValue());
		}
	}

	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public void setLocale(Locale loc) {
		// a null argument keeps the current locale
		this.locale = Args.notNull(loc != null ? loc : this.locale, "Locale");
		this.statusline = null;
	}

	@Override
	public void decodeCompleted() {
		try {
			// EntityUtils.toByteArray consumes the entity's stream, so a stream-based entity can
			// be read only once; with no entity, content becomes an empty buffer.
			byte[] bytes = entity != null ? EntityUtils.toByteArray(entity)
					: new byte[0];
			setContent(ByteBuffer.wrap(bytes));
		} catch (IOException e) {
			throw new RuntimeException(
					"DefaultHttpResponse.setContent error", e);
		}
	}

	@Override
	public Charset getEntityCharset() {
		// With no entity or no Content-Type, this falls back to HttpCore's default text type,
		// whose charset is ISO-8859-1. A Content-Type without a charset parameter yields null.
		return ContentType.getOrDefault(entity).getCharset();
	}
}
