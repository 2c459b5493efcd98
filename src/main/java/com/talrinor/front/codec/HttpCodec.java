/*
 * Turns bytes from a marked InputStream into HTTP requests or responses using HttpCore's
 * non-blocking parsers and content decoders, and writes messages back out with HttpCore's blocking
 * writers and entity serializer. decode fills a session buffer from the stream and parses the
 * head. It then picks a content decoder from the body length and drains the body through an async
 * consumer. When bytes run short, it rewinds the stream to the mark and returns NEED_MORE_INPUT,
 * so the caller can retry once more data has arrived. Completed messages pass through
 * finishDecode, which wraps them in the class named via setAdaptationHttpMessageClazzName, so that
 * name is expected to be set before decoding.
 */
package com.talrinor.front.codec;

import com.talrinor.front.adapter.MessageAdapter;
import com.talrinor.front.message.DefaultHttpMessage;
import com.talrinor.front.message.DefaultHttpRequest;
import com.talrinor.front.message.DefaultHttpResponse;
import com.talrinor.front.message.HttpMessageAbstract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.apache.commons.lang3.Validate;
import org.apache.http.ConnectionClosedException;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.TruncatedChunkException;
import org.apache.http.config.MessageConstraints;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.entity.EntitySerializer;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.DefaultHttpRequestWriter;
import org.apache.http.impl.io.DefaultHttpResponseWriter;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionOutputBufferImpl;
import org.apache.http.impl.nio.codecs.DefaultHttpRequestParserFactory;
import org.apache.http.impl.nio.codecs.DefaultHttpResponseParserFactory;
import org.apache.http.impl.nio.codecs.IdentityDecoder;
import org.apache.http.impl.nio.codecs.LengthDelimitedDecoder;
import org.apache.http.impl.nio.reactor.SessionInputBufferImpl;
import org.apache.http.io.HttpMessageWriter;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.NHttpMessageParser;
import org.apache.http.nio.NHttpMessageParserFactory;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.nio.reactor.SessionInputBuffer;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCodec implements VariableHeaderCodec {

    /**
     * Wrapper type that finishDecode instantiates for every completed message; it stays null until
     * the setter below runs.
     */
    private Class adaptationHttpMessageClazz;

    public void setAdaptationHttpMessageClazzName(
            String adaptationHttpMessageClazzName) throws ClassNotFoundException {
        // Class.forName resolves the name immediately, so a wrong name fails here with
        // ClassNotFoundException rather than later during decoding.
        this.adaptationHttpMessageClazz = Class
                .forName(adaptationHttpMessageClazzName);
    }

    /**
     * Builds a fresh wrapper from the constructor MessageAdapter finds for the configured class;
     * any failure is swallowed and reported as null, which finishDecode treats as a discarded
     * message.
     */
    HttpMessageAbstract newAdaptationHttpMessage() {
        try {
            return (HttpMessageAbstract) MessageAdapter.getConstructor(
                    adaptationHttpMessageClazz).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * The factories are static and shared, but decode creates a new parser from them on every
	 * call, so no parse state carries across calls; the request factory makes parsed request heads
	 * come out as DefaultHttpRequest.
	 */
	private static final NHttpMessageParserFactory reqParserFactory = new DefaultHttpRequestParserFactory(null, new HttpRequestFactory());
	private static final NHttpMessageParserFactory resParserFactory = new DefaultHttpResponseParserFactory(null, new HttpResponseFactory());
	/**
	 * The lax strategy measures bodies while decoding, and the strict one frames bodies while
	 * encoding through the serializer.
	 */
	protected final ContentLengthStrategy contentStrategy = new LaxContentLengthStrategy();
	private final EntitySerializer entityserializer = new EntitySerializer(new StrictContentLengthStrategy());
	
	protected NHttpMessageParserFactory getParserFactory(boolean isReq)
	{
		if (isReq) {
			return reqParserFactory;
		}
		else {
			return resParserFactory;
		}
	}
	
	/**
	 * Only DefaultHttpMessage instances are wrapped; any other object, or a failed wrapper
	 * construction, yields null.
	 */
	public Object finishDecode(Object message,boolean isReq)
	{
		if (message instanceof DefaultHttpMessage) {
			HttpMessageAbstract msg = newAdaptationHttpMessage();
			if (msg == null) {
				log.warn("HttpCodec.newAdaptationHttpMessage  is null and message({}) discard ",message);
				return null;
			}
			msg.setHttpMessage((DefaultHttpMessage)message);
			return msg;
		}
		return null;
	}
	
	/**
	 * Informational 1xx, 204, 205 and 304 responses carry no body; for example 200 gives true and
	 * 304 gives false.
	 */
	private boolean canResponseHaveBody(HttpResponse response) {
	    int status = response.getStatusLine().getStatusCode();
	    boolean flag = (status >= HttpStatus.SC_OK)
	            && (status != HttpStatus.SC_NO_CONTENT) && (status != HttpStatus.SC_NOT_MODIFIED) && (status != HttpStatus.SC_RESET_CONTENT);
	    log.debug("HttpResponse [{}] canHaveBody : {}", response, flag);
	    return flag;
	}
	
	/**
	 * Only POST and PUT, in any letter case, have their body decoded; a null or any other method
	 * returns false, for example "post" gives true and "PATCH" false.
	 */
	private boolean isHasEntity(String method)
	{
		if (method != null) {
			if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
				return true;
			}
		}
		return false;
	}
	
	/**
     * Pass the bytes from the InputStream to parser until a complete Message
     * has been parsed.
     * 
     * @param inputStream
     *            InStream that should receive the bytes
     * @return the adapted message once complete, NEED_MORE_INPUT if there
     *         isn't enough data yet, or null at end of stream or on error.
     */
	public Object decode(InetSocketAddress remoteAddress,InputStream inputStream,boolean isReq) throws IOException
	{
		// The read limit equals the bytes available now, and every reset below rewinds to this
		// point so that a partial message is re-read whole on the next call; the stream must
		// support mark.
		inputStream.mark(inputStream.available());
		// The buffer is sized to the bytes available now, with a 256-byte line buffer and ASCII
		// for the header lines.
		SessionInputBufferImpl sessionInputBuffer = new SessionInputBufferImpl(
				inputStream.available(),
				256, 
				Consts.ASCII);
		HttpTransportMetricsImpl metrics = new HttpTransportMetricsImpl();
		
	    NHttpMessageParser<DefaultHttpMessage> parser = this.getParserFactory(isReq).create(sessionInputBuffer, MessageConstraints.DEFAULT);
	    DefaultHttpMessage message = null;
		try
		{
			ReadableByteChannel channel = Channels.newChannel(inputStream);
			// -1 means end of stream before anything could be read, so nothing is decoded.
			int readed = parser.fillBuffer(channel);
			if (readed == -1) {
				return null;
			}
			// parse returns null while the head (start line plus headers) is still incomplete.
			message = parser.parse();
			if (message == null) {
				inputStream.reset();
				return NEED_MORE_INPUT;
			}
			// len is a byte count or one of the CHUNKED and IDENTITY markers, which the decoder
			// and entity choice below both branch on.
			long len = this.contentStrategy.determineLength(message);
			// The decoder first takes body bytes that are already in the session buffer after the
			// head, then reads from the same channel.
			ContentDecoder contentDecoder = this.createContentDecoder(len, channel, sessionInputBuffer, metrics);
			HttpEntity entity = this.prepareDecoder(len, message);
			if (message instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest)message;
				// Methods other than POST and PUT are finished after the head, and any body bytes
				// are left unread.
				if (!this.isHasEntity(req.getRequestLine().getMethod())) {
				    message.decodeCompleted();
					return finishDecode(message, isReq);
				}
				req.setEntity(entity);
				HttpAsyncRequestConsumer consumer = new BasicAsyncRequestConsumer();
				// The consumer buffers the body that consumeContent pulls from the decoder;
				// getResult later returns the request with that body.
				consumer.requestReceived(req);
				while (true) {
					// An empty buffer means the rest of the body has not arrived yet, unless the body
					// is empty (Content-Length: 0).
					if (len != 0 && !sessionInputBuffer.hasData()) {
						inputStream.reset();
						return NEED_MORE_INPUT;
					}
					consumer.consumeContent(contentDecoder, null);
					// The decoder completes when it reaches the declared length or the final
					// chunk, or when the stream ends in identity mode.
					if (contentDecoder.isCompleted()) {
						consumer.requestCompleted(null);
						req.getEntity().getContent().available();
	                    // The consumer records failures instead of throwing them, so they are
	                    // rethrown here and end in the generic catch, which returns null.
	                    Exception exception = consumer.getException();
	                    if(exception!=null) throw exception;
						message.decodeCompleted();
						return finishDecode(consumer.getResult(), isReq);
					}
					// The buffer is empty but the body is unfinished, so the rest of the body is
					// still in transit.
					if (!sessionInputBuffer.hasData()) {
						inputStream.reset();
						return NEED_MORE_INPUT;
					}
				}
			}
			// Anything that is not an entity-enclosing request is cast to HttpResponse here.
			HttpResponse response = (HttpResponse)message;
			// Only final status codes (200 and above) get the prepared entity.
			if (response.getStatusLine().getStatusCode()>=HttpStatus.SC_OK) {
				response.setEntity(entity);
			}
			HttpAsyncResponseConsumer consumer = new BasicAsyncResponseConsumer();
			consumer.responseReceived(response);
			// For a 204 or 304, decoding ends right after the head with no entity, even if a
			// Content-Length header is present.
			if (!this.canResponseHaveBody(response)) {
				response.setEntity(null);
				consumer.responseCompleted(null);
                Exception exception = consumer.getException();
                if (exception != null) {
                    throw exception;
                }
                message.decodeCompleted();
				return finishDecode(consumer.getResult(), isReq);
			}
			while (true) {
				if (len != 0 && !sessionInputBuffer.hasData()) {
					inputStream.reset();
					return NEED_MORE_INPUT;
				}
				consumer.consumeContent(contentDecoder, null);
				if (contentDecoder.isCompleted()) {
					consumer.responseCompleted(null);
					response.getEntity().getContent().available();
                    Exception exception = consumer.getException();
                    if (exception != null) {
                        throw exception;
                    }
                    message.decodeCompleted();
					return finishDecode(consumer.getResult(), isReq);
				}
				if (!sessionInputBuffer.hasData()) {
					inputStream.reset();
					return NEED_MORE_INPUT;
				}
			}
		}
		catch (ConnectionClosedException e) {
			log.debug("data not more ({})",e.getLocalizedMessage());
			inputStream.reset();
			return NEED_MORE_INPUT;
		}
		catch (TruncatedChunkException tc)
		{
			log.debug(tc.getLocalizedMessage());
			inputStream.reset();
			return NEED_MORE_INPUT;
		}
		catch (Exception e) {
			log.error("HttpCodec error :", e);
			return null;
		}
		finally
		{
			// This block runs after the return value has been computed, on every exit where a head
			// was parsed, including NEED_MORE_INPUT returns.
			if (message != null) {
				if (message instanceof DefaultHttpRequest) {
					DefaultHttpRequest req = (DefaultHttpRequest)message;
					req.setRemoteAddress(remoteAddress);
					log.info("req remote address: "+req.getRemoteAddress());
				}
			}
		}
	}
	
	/**
	 * For example, Content-Length: 42 gives a LengthDelimitedDecoder that stops after 42 bytes,
	 * IDENTITY reads until end of stream, and CHUNKED uses AsynChunkDecoder.
	 */
	protected ContentDecoder createContentDecoder(
	        final long len,
	        final ReadableByteChannel channel,
	        final SessionInputBuffer buffer,
	        final HttpTransportMetricsImpl metrics) {
	    log.debug("HttpCodec createContentDecoder len :{}",len);
	    if (len == ContentLengthStrategy.CHUNKED) {
	        return new AsynChunkDecoder(channel, buffer, metrics);
	    } else if (len == ContentLengthStrategy.IDENTITY) {
	        return new IdentityDecoder(channel, buffer, metrics);
	    } else {
	        return new LengthDelimitedDecoder(channel, buffer, metrics, len);
	    }
	}
	
	/**
	 * The entity holds only metadata, with no content stream; a length of -1 marks a chunked or
	 * identity body as being of unknown size.
	 */
	protected HttpEntity prepareDecoder(
	        final long len,
	        final HttpMessage message) throws HttpException {
	    final BasicHttpEntity entity = new BasicHttpEntity();
	    if (len == ContentLengthStrategy.CHUNKED)
	    {
	        entity.setChunked(true);
	        entity.setContentLength(-1);
	    } else if (len == ContentLengthStrategy.IDENTITY)
	    {
	        entity.setChunked(false);
	        entity.setContentLength(-1);
	    } else
	    {
	        entity.setChunked(false);
	        entity.setContentLength(len);
	    }
	    // Only the first Content-Type and Content-Encoding headers are copied onto the entity.
	    final Header contentTypeHeader = message.getFirstHeader(HTTP.CONTENT_TYPE);
	    if (contentTypeHeader != null)
	    {
	        entity.setContentType(contentTypeHeader);
	    }
	    final Header contentEncodingHeader = message.getFirstHeader(HTTP.CONTENT_ENCODING);
	    if (contentEncodingHeader != null)
	    {
	        entity.setContentEncoding(contentEncodingHeader);
	    }
	    log.debug("HttpEntity isChunked : {} ",entity.isChunked());
	    return entity;
	}
	
	/**
     * Writes the message as an HTTP request or response; a Throwable is
     * written as a 500 response carrying its message.
     * 
     * @param output
     * @param msg
     * @throws IOException
     */
	public void encode(InetSocketAddress remoteAddress,OutputStream output,Object msg,boolean isReq) throws IOException
	{
	    log.info("HttpCodec encode {}",msg);
		HttpMessage message = null;
		// Wrappers are unwrapped to their inner HTTP message, while HttpCore requests and
		// responses are used as they are.
		if (msg instanceof HttpMessageAbstract) {
			HttpMessageAbstract httpMsg = (HttpMessageAbstract)msg;
	        message = httpMsg.getHttpMessage();
		}else if (msg instanceof HttpRequest) {
			message = (HttpRequest)msg;
		}else if(msg instanceof HttpResponse) {
			message = (HttpResponse)msg;
		}else if (msg instanceof Throwable) {
			// A Throwable becomes a 500 "service error" response whose body is its message in the
			// platform charset; for example "timeout" gives 7 bytes and "Content-Length: 7".
			Throwable t = (Throwable) msg;
			DefaultHttpResponse res = new DefaultHttpResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR,"service error");
			message = res;
	        String text = t.getLocalizedMessage()!=null?t.getLocalizedMessage():t.toString();
            byte[] body = text.getBytes();
            res.setContent(ByteBuffer.wrap(body));
            res.setHeader("Content-Length", Integer.toString(body.length));
		}
		else {
			log.error("HttpCodec.encode the Msg ({}) isn't have HttpMessage",msg);
			throw new IllegalArgumentException("HttpCodec.encode the Msg type is error");
		}
		// A 1024-byte output buffer is bound to the caller's stream, and both the head and the
		// entity are written through it.
		SessionOutputBufferImpl buffer = new SessionOutputBufferImpl(new HttpTransportMetricsImpl(), 1024);
		buffer.bind(output);
		if (message instanceof DefaultHttpRequest) {
		    DefaultHttpRequest req = (DefaultHttpRequest)message;
		    req.setRemoteAddress(remoteAddress);
		    log.info("encode req remote address: "+req.getRemoteAddress());
			// The request gets the remote address and is normalized before its head is written.
			req.normalize();
		}
        try {
            // The head is written first, then the entity, framed from the message's own
            // Transfer-Encoding or Content-Length headers.
            write(buffer, message);
            this.entityserializer.serialize(
                    buffer,
                    message,
                    (isReq)?((DefaultHttpRequest)message).getEntity():((DefaultHttpResponse)message).getEntity());
        } catch (HttpException e) {
            // HttpException is wrapped so that encode only throws IOException.
            throw new IOException("HttpCodec.encode entityserializer error",e);
        }
        log.debug("HttpCodec encode ({}) end ({})",isReq?"request":"response",output);
	}
	
	/**
	 * Writes only the start line and headers; a message that is neither a request nor a response
	 * writes nothing.
	 */
	public void write(SessionOutputBufferImpl output,HttpMessage httpMessage) throws IOException, HttpException
	{
	    Validate.notNull(output,"encode OutputStream is null");
	    HttpMessageWriter writer = null;
	    if (httpMessage instanceof HttpRequest)
	    {
	        writer = new DefaultHttpRequestWriter(output);
	    }else if(httpMessage instanceof HttpResponse)
	    {
	        writer = new DefaultHttpResponseWriter(output);
	    }
	    if (writer != null) {
	        writer.write(httpMessage);
        }
        log.debug("HttpCodec encode write buffer end ({})", writer);
	}

}
