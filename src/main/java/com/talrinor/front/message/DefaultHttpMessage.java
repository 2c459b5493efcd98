/*
 * Base HTTP message built on HttpCore's AbstractHttpMessage that adds a protocol version (default
 * HTTP/1.1), a raw ByteBuffer body and a cookie set. Headers live in the inherited header group.
 * getHeaders snapshots them into a read-only map from name to values, and setHeaders replaces them
 * all. Keep-alive is read from and written to the Connection header. Subclasses supply the entity
 * charset and a decodeCompleted step.
 */
package com.talrinor.front.message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.asyncweb.common.Cookie;
import org.apache.asyncweb.common.CookieComparator;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.AbstractHttpMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  HTTP 头数据抽象类
 * 
 * 
 * @see org.apache.http.message.AbstractHttpMessage
 * @see java.io.Serializable
 * @see org.apache.http.HttpMessage
 */
public abstract class DefaultHttpMessage extends AbstractHttpMessage implements Serializable {
	private static final Logger log = LoggerFactory.getLogger(DefaultHttpMessage.class);
	private ProtocolVersion protocolVersion = HttpVersion.HTTP_1_1;
	private ByteBuffer content;
	
	public String getHeader(String name) {
		// Only the first header with this name is returned; later duplicates are ignored.
		Header header = getFirstHeader(name);
		if (header == null) {
			return null;
		}
		return header.getValue();
	}

	/**
	 * Ordered by CookieComparator, so a cookie the comparator ranks equal to one already present
	 * is not added and the existing one stays.
	 */
	private final Set<Cookie> cookies = new TreeSet<Cookie>(CookieComparator.INSTANCE);

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public void setContentType(String type) {
        if(log.isDebugEnabled()){
			log.debug("setContentType :{}", type);
		}
		setHeader("Content-Type", type);
	}

	public void setProtocolVersion(ProtocolVersion protocolVersion) {
		if(log.isDebugEnabled()){
			log.debug("setProtocolVersion :{}", protocolVersion);
		}
		this.protocolVersion = protocolVersion;
	}

	public boolean isKeepAlive() {
		String connection = getHeader("Connection");
		// When the version is the HTTP_1_1 constant itself, the connection is kept alive unless
		// Connection says Close. Otherwise it is kept alive only with an explicit Keep-Alive
		// value, so a missing header means close.
		if (getProtocolVersion() == HttpVersion.HTTP_1_1) {
			return !"Close".equalsIgnoreCase(connection);
		} else {
			return "Keep-Alive"
					.equalsIgnoreCase(connection);
		}
	}

	public void setKeepAlive(boolean keepAlive) {
		if(log.isDebugEnabled()){
			log.debug("setKeepAlive :{}", keepAlive);
		}
		setHeader("Connection", keepAlive ? "Keep-Alive"
				: "Close");
	}

	public Map<String, List<String>> getHeaders() {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		HeaderIterator iterator = headerIterator();

		while (iterator.hasNext()) {
			Header h = iterator.nextHeader();
			// Names are used as given, so names differing only in case get separate lists; values
			// of a repeated name keep their header order.
			if (map.containsKey(h.getName())) {
				map.get(h.getName()).add(h.getValue());
			}
			else{
				List<String> list = new ArrayList<String>();
				list.add(h.getValue());
				map.put(h.getName(), list);
			}
		}
		// Only the map is read-only: its lists are plain ArrayLists detached from the message, so
		// editing them never changes the headers.
		return Collections.unmodifiableMap(map);
	}

	public void setHeaders(Map<String, List<String>> headers) {
		// Old headers are removed before any value is checked. A null value partway through
		// therefore throws after the old headers are gone, leaving only the values added before
		// it.
		clearHeaders();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			for (String value : entry.getValue()) {
				if (value == null) {
					throw new NullPointerException("Header '"
							+ entry.getKey() + "' contains null.");
				}
				addHeader(entry.getKey(), value);
			}
		}
	}

	private void clearHeaders() {
		// getAllHeaders returns an array, so removing headers inside the loop does not disturb the
		// iteration.
		Header[] headers = this.getAllHeaders();
		for(Header h:headers){
			removeHeader(h);
		}
	}

	public ByteBuffer getContent() {
		return content;
	}

	public void setContent(ByteBuffer content) {
		if(log.isDebugEnabled()){
			log.debug("setContent :{}", content);
		}
		if (content == null) {
			// Null is rejected, so content cannot be cleared through this setter once it is set.
			throw new NullPointerException("content is null");
		}
		this.content = content;
	}

	public abstract Charset getEntityCharset();

	public abstract void decodeCompleted();

	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void addCookie(Cookie cookie) {
		log.debug("DefaultHttpMessage addCookie : {} ",  cookie );
		cookies.add(cookie);
	}

	public boolean removeCookie(Cookie cookie) {
		log.debug("DefaultHttpMessage removeCookie : {} ",  cookie );
		return cookies.remove(cookie);
	}

	public void setCookies(Collection<Cookie> cookies) {
		log.debug("DefaultHttpMessage setCookies : {} ",  cookies );
		// As with setHeaders, existing cookies are cleared first, so a null entry throws with only
		// the cookies before it kept.
		clearCookies();
		for (Cookie c : cookies) {
			if (c == null) {
				throw new NullPointerException("cookies contains null.");
			}
			this.cookies.add(c);
		}
	}

	public void clearCookies() {
		log.debug("DefaultHttpMessage clearCookies : {} ");
		cookies.clear();
	}

	public Set<Cookie> getCookies() {
		log.debug("DefaultHttpMessage getCookies : {} ");
		return Collections.unmodifiableSet(cookies);
	}
}
