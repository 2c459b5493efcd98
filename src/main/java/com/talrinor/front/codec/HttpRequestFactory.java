/*
 * Request factory handed to the parser so that decoded request heads become DefaultHttpRequest
 * objects carrying the parsed method and URI. Both overrides call the parent first, which rejects
 * unsupported methods with MethodNotSupportedException.
 */
package com.talrinor.front.codec;

import com.talrinor.front.message.DefaultHttpRequest;

import org.apache.http.HttpRequest;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultHttpRequestFactory;

public class HttpRequestFactory extends DefaultHttpRequestFactory{

	public HttpRequestFactory() {
	}
	
	@Override
    public HttpRequest newHttpRequest(RequestLine requestline)
            throws MethodNotSupportedException {
        // The parent's request is discarded; the call only validates the method.
        super.newHttpRequest(requestline);
        DefaultHttpRequest request = newHttpRequest();
        request.setRequestLine(requestline);
        return request;
    }

    @Override
    public HttpRequest newHttpRequest(final String method, final String uri)
            throws MethodNotSupportedException {
    	super.newHttpRequest(method, uri);
    	DefaultHttpRequest request = newHttpRequest();
        request.setMethod(method);
        request.setRequestUri(uri);
        return request;
    }

    /**
     * Subclasses can override this to supply a subtype of DefaultHttpRequest.
     */
    protected DefaultHttpRequest newHttpRequest() {
        return new DefaultHttpRequest();
    }

}
