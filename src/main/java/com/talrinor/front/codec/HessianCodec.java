/*
 * Encodes and decodes Hessian calls carried over HTTP by layering Hessian serialization on top of
 * the parent HTTP codec. On decode, the parent parses the HTTP message with this class's parser
 * factories. The body stream is then read either as a Hessian call (header, method name and
 * arguments) or as a Hessian reply, and read failures become fault responses. On encode, a Hessian
 * request or any response object is first written into an in-memory buffer in the configured
 * Hessian version. It is then wrapped in a POST request or a 200 response, which the parent writes
 * out.
 */
package com.talrinor.front.codec;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianFactory;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;
import com.talrinor.front.message.DefaultHessianRequest;
import com.talrinor.front.message.DefaultHessianResponse;
import com.talrinor.front.message.DefaultHttpRequest;
import com.talrinor.front.message.DefaultHttpResponse;
import com.talrinor.front.message.InnerHessianResponse;
import com.talrinor.remoting.codec.hessian.HessianInputImpl;
import com.talrinor.remoting.codec.hessian.HessianInputIntf;
import com.talrinor.remoting.codec.hessian.HessianRequest;
import com.talrinor.remoting.codec.hessian.HessianResponse;
import com.talrinor.remoting.codec.hessian.IoBufferOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.apache.asyncweb.common.HttpMethod;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.nio.codecs.DefaultHttpRequestParserFactory;
import org.apache.http.impl.nio.codecs.DefaultHttpResponseParserFactory;
import org.apache.http.nio.NHttpMessageParserFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hessian报文编解码器
 */
public class HessianCodec extends HttpCodec {

    private static final Logger log = LoggerFactory.getLogger(HessianCodec.class);

    /**
     * Built with HessianRequestFactory, so parsed requests are created as InnerHessianRequest
     * objects, which decode later reads as Hessian requests.
     */
    private static final NHttpMessageParserFactory reqParserFactory = new DefaultHttpRequestParserFactory(null,
            new HessianRequestFactory());

    /**
     * Built with HessianResponseFactory, so parsed responses are created as InnerHessianResponse
     * objects, which decode later reads as Hessian responses.
     */
    private static final NHttpMessageParserFactory resParserFactory = new DefaultHttpResponseParserFactory(null,
            new HessianResponseFactory());

    /**
     * One factory per codec, used only to create the output streams for responses.
     */
    private HessianFactory _hessianFactory = new HessianFactory();
    /**
     * Both directions default to Hessian 2; hessian2Request also decides how the request output is
     * built in hessianReq2http.
     */
    private boolean hessian2Reply = true;
    private boolean hessian2Request = true;
    /**
     * Passed to every SerializerFactory built here; true lets classes that do not implement
     * Serializable be written.
     */
    private boolean allowNonSerializable = true;
    private Class<?> apiClass;

    public void setHessian2Reply(boolean isHessian2) {
        this.hessian2Reply = isHessian2;
    }

    public void setHessian2Request(boolean isHessian2) {
        this.hessian2Request = isHessian2;

        // Turning Hessian 2 requests on forces Hessian 2 replies too; turning them off leaves the
        // reply flag unchanged.
        if (isHessian2) {
            hessian2Reply = true;
        }
    }

    public boolean isHessian2Reply() {
        return hessian2Reply;
    }

    public boolean isHessian2Request() {
        return hessian2Request;
    }

    public void setApiClass(Class<?> apiClass) {
        this.apiClass = apiClass;
    }

    public Class<?> getApiClass() {
        return apiClass;
    }

    public boolean isAllowNonSerializable() {
        return allowNonSerializable;
    }

    public void setAllowNonSerializable(boolean allowNonSerializable) {
        this.allowNonSerializable = allowNonSerializable;
    }

    @Override
    public Object finishDecode(Object message, boolean isReq) {
        // Logs the message at warn level and returns it unchanged.
        log.warn("HessianCodec.finishDecode message : [{}]{}", isReq ? "req" : "res", message);
        return message;
    }

    @Override
    protected NHttpMessageParserFactory getParserFactory(boolean isReq) {
        if (isReq) {
            return reqParserFactory;
        }
        else {
            return resParserFactory;
        }
    }

    @Override
    public Object decode(InetSocketAddress remoteAddress, InputStream inputStream, boolean isReq) throws IOException {
        log.debug("HessianCodec decode...");
        // The parent parses the HTTP framing; a null result or NEED_MORE_INPUT is returned as is
        // so the caller can wait for more bytes.
        Object parent = super.decode(remoteAddress, inputStream, isReq);
        if (parent == null || parent == NEED_MORE_INPUT) {
            return parent;
        }
        if (isReq) {
            DefaultHessianRequest request = (DefaultHessianRequest) parent;
            try {
                // The body is read in order, header type, then headers, then method name, then
                // arguments, because each read advances the same stream.
                HessianInputImpl hessianInput = new HessianInputImpl(request.getInputStream());
                hessianInput.setApiClass(getApiClass());
                request.setHeaderType(hessianInput.readHeaderType());
                hessianInput.readHeaders();
                request.setMethodName(hessianInput.readMethodName());
                request.setArgs(hessianInput.readMethodArgs());

                return request;
            } catch (Exception e) {
                log.error("decodec HessianRequest error", e);
                // On failure, decode returns a fault response instead of the request, with the
                // exception's simple class name as the fault code, so callers must check the
                // returned type.
                InnerHessianResponse response = new InnerHessianResponse(request);
                response.setFault(e.getClass().getSimpleName(), e.getMessage(), e);
                return response;
            }
        }
        else {
            DefaultHessianResponse response = (DefaultHessianResponse) parent;
            try {
                HessianInputIntf hessianInput = new HessianInputImpl(response.getInputStream());

                Object res = hessianInput.readReply();

                response.setResponse(res);
            } catch (Throwable e) {
                log.error("decode Hessian response error", e);
                response.setFault(e.getClass().getSimpleName(), e.getMessage(), e);
            }
            return response;
        }
    }

    @Override
    public void encode(InetSocketAddress remoteAddress, OutputStream output, Object msg, boolean isReq)
            throws IOException {
        log.debug("Hessian encode {}", isReq ? "req" : "res");
        if (isReq) {
            try {
                // Requests must be HessianRequest objects; a URISyntaxException is wrapped in an
                // IOException so encode keeps its declared exceptions.
                msg = hessianReq2http(remoteAddress, (HessianRequest) msg);
            } catch (URISyntaxException e) {
                throw new IOException("HessianCodec.hessianReq2http error", e);
            }
        }
        else {
            msg = hessianRes2http(remoteAddress, msg);
        }

        // msg is now an HTTP message, so the parent only writes the HTTP framing and the buffered
        // body.
        super.encode(remoteAddress, output, msg, isReq);
    }

    protected HttpRequest hessianReq2http(InetSocketAddress remoteAddress, HessianRequest request) throws IOException,
            URISyntaxException {

        log.debug("hessianReq 2 http : {}", request);

        IoBufferOutputStream os = new IoBufferOutputStream();
        AbstractHessianOutput hessianOut;

        // Hessian 2 requests use Hessian2Output. Otherwise a Hessian 1 output is used, and it is
        // set to version 2 when Hessian 2 replies are wanted.
        if (isHessian2Request()) {
            hessianOut = new Hessian2Output(os);
        }
        else {
            HessianOutput hessian1Out = new HessianOutput(os);
            hessianOut = hessian1Out;
            if (isHessian2Reply()) {
                hessian1Out.setVersion(2);
            }
        }

        // A new SerializerFactory per call carries the allowNonSerializable setting into this
        // output only.
        SerializerFactory serializerFactory = new SerializerFactory();
        serializerFactory.setAllowNonSerializable(isAllowNonSerializable());
        hessianOut.setSerializerFactory(serializerFactory);

        hessianOut.call(request.getMethodName(), request.getArgs().toArray());
        // Flushed and closed before os.flip below, so every serialized byte is in the buffer.
        hessianOut.flush();
        hessianOut.close();

        // A request that is already a DefaultHttpRequest is reused and filled in place; otherwise
        // a new HTTP request is created.
        DefaultHttpRequest httpRequest = request instanceof DefaultHttpRequest ? (DefaultHttpRequest) request
                : new DefaultHttpRequest();
        // 填充请求属性
        httpRequest.setMethod(HttpMethod.POST.name());
        httpRequest.setProtocolVersion(HttpVersion.HTTP_1_1);
        httpRequest.setRemoteAddress(remoteAddress);
        httpRequest.setContentType("application/x-hessian");
        httpRequest.setKeepAlive(true);

        IoBuffer body = os.flip();
        ByteBuffer bb = body.buf();
        // After the flip, limit equals the number of bytes written; for example, 42 serialized
        // bytes give Content-Length 42.
        httpRequest.addHeader("Content-Length", String.valueOf(body.limit()));

        httpRequest.setContent(bb);

        return httpRequest;
    }

    protected HttpResponse hessianRes2http(InetSocketAddress remoteAddress, Object message) throws IOException {
        log.debug("hessianRes 2 http : {}", message);
        IoBufferOutputStream os = new IoBufferOutputStream();

        AbstractHessianOutput hessianOut;

        SerializerFactory serializerFactory = new SerializerFactory();
        serializerFactory.setAllowNonSerializable(isAllowNonSerializable());

        if (message instanceof HessianResponse) {
            HessianResponse response = (HessianResponse) message;

            // The recorded header type picks the format: CALL_1_REPLY_1 gets a Hessian 1 output,
            // CALL_1_REPLY_2 and HESSIAN_2 get Hessian 2, and any other value throws
            // IllegalStateException.
            switch (response.getHeaderType()) {
                case CALL_1_REPLY_1:
                    hessianOut = _hessianFactory.createHessianOutput(os);
                    break;
                case CALL_1_REPLY_2:
                case HESSIAN_2:
                    hessianOut = _hessianFactory.createHessian2Output(os);
                    break;

                default:
                    throw new IllegalStateException(response.getHeaderType() + " is an unknown Hessian call");
            }
            hessianOut.setSerializerFactory(serializerFactory);
            if (response.isFault()) {
                hessianOut.writeFault(response.getFaultCode(), response.getFaultMessage(), response.getException());
            }
            else {
                hessianOut.writeReply(response.getResponse());
            }
        }
        else if (message instanceof Throwable) {
            Throwable t = (Throwable) message;
            hessianOut = _hessianFactory.createHessian2Output(os);
            hessianOut.setSerializerFactory(serializerFactory);

            hessianOut.writeFault(t.getClass().getSimpleName(), t.getMessage(), t);
        }
        else {

            // Any other value, including null, is written as a plain Hessian 2 reply.
            hessianOut = _hessianFactory.createHessian2Output(os);
            hessianOut.setSerializerFactory(serializerFactory);
            hessianOut.writeReply(message);
        }

        hessianOut.close();

        // A message that is already a DefaultHttpResponse is reused as the HTTP response;
        // otherwise a new one is created.
        DefaultHttpResponse httpResponse = message instanceof DefaultHttpResponse ? (DefaultHttpResponse) message
                : new DefaultHttpResponse();

        // The HTTP status is OK in every branch; a fault appears only inside the Hessian body.
        httpResponse.setStatus(HttpResponseStatus.OK);
        httpResponse.setProtocolVersion(HttpVersion.HTTP_1_1);
        httpResponse.setContentType("application/x-hessian");
        httpResponse.setKeepAlive(true);
        httpResponse.setHeader("Server", "Hessian-ExampleCo");

        IoBuffer body = os.flip();
        ByteBuffer bb = body.buf();

        httpResponse.addHeader("Content-Length", String.valueOf(body.limit()));

        httpResponse.setContent(bb);

        return httpResponse;
    }
}
