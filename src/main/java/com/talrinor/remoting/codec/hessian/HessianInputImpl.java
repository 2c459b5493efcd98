/*
 * Reads a Hessian call or reply from a stream with the caucho library. For a call, the order is
 * readHeaderType first, which picks a Hessian 1 or Hessian 2 reader from the leading bytes, then
 * readHeaders, readMethodName and readMethodArgs, each using that reader. readMethodArgs also
 * needs readMethodName to have run, since it asks the reader for the method just read. readReply
 * stands alone and chooses its reader by peeking at the first byte.
 */
package com.talrinor.remoting.codec.hessian;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.HessianFactory;
import com.caucho.hessian.io.HessianInputFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 com.caucho.hessian.io 读取 Hessian 1 / Hessian 2 的调用与应答；
 * 设置了 api 类时，参数按该类同名方法的参数类型读取
 */
public class HessianInputImpl implements HessianInputIntf {

    private static final HessianFactory      HESSIAN_FACTORY = new HessianFactory();
    private static final HessianInputFactory INPUT_FACTORY   = new HessianInputFactory();

    private final InputStream   is;
    private AbstractHessianInput in;
    private Class<?>            apiClass;

    public HessianInputImpl(InputStream is) {
        // readReply needs mark support to peek a byte and reset, so a stream without it is
        // buffered.
        this.is = is.markSupported() ? is : new BufferedInputStream(is);
    }

    public void setApiClass(Class<?> apiClass) {
        this.apiClass = apiClass;
    }

    public HessianMessage.HeaderType readHeaderType() throws IOException {
        HessianInputFactory.HeaderType type = INPUT_FACTORY.readHeader(is);
        switch (type) {
            case CALL_1_REPLY_1:
            case CALL_1_REPLY_2:
                in = HESSIAN_FACTORY.createHessianInput(is);
                break;
            case HESSIAN_2:
                in = HESSIAN_FACTORY.createHessian2Input(is);
                in.readCall();
                break;
            // Any other header type ends the read with an IOException.
            default:
                throw new IOException(type + " is not a Hessian call");
        }
        // Mapped by constant name, so HessianMessage.HeaderType must declare the same names as the
        // library enum, or valueOf throws IllegalArgumentException.
        return HessianMessage.HeaderType.valueOf(type.name());
    }

    public void readHeaders() throws IOException {
        // Header values are read and discarded until the reader reports no more headers.
        while (in.readHeader() != null) {
            in.readObject();
        }
    }

    public String readMethodName() throws IOException {
        return in.readMethod();
    }

    public List<Object> readMethodArgs() throws IOException {
        // A negative length means the count is not in the stream; arguments are then read until
        // the end marker.
        int len = in.readMethodArgLength();
        Method method = findApiMethod(in.getMethod(), len);
        List<Object> args = new ArrayList<Object>();
        // Example: an api method m(String, int) reads two arguments typed as String and int.
        // Without an api class, len 2 reads two untyped objects.
        if (method != null) {
            for (Class<?> type : method.getParameterTypes()) {
                args.add(in.readObject(type));
            }
        } else if (len >= 0) {
            for (int i = 0; i < len; i++) {
                args.add(in.readObject());
            }
        } else {
            while (!in.isEnd()) {
                args.add(in.readObject());
            }
        }
        // Consumes the end of the call, leaving the stream positioned after it.
        in.completeCall();
        return args;
    }

    private Method findApiMethod(String name, int len) {
        if (apiClass == null) {
            return null;
        }
        for (Method m : apiClass.getMethods()) {
            // The first public method with this name wins, and its argument count must also match
            // when len is known. Among overloads of equal count, the order returned by getMethods
            // decides.
            if (m.getName().equals(name) && (len < 0 || m.getParameterTypes().length == len)) {
                return m;
            }
        }
        return null;
    }

    public Object readReply() throws Throwable {
        // Three bytes are marked to cover the peeked byte plus the two skipped after it.
        is.mark(3);
        // A leading 'H' selects the Hessian 2 reader after skipping the two bytes that follow it.
        // Otherwise the stream is reset to the mark and read as Hessian 1.
        if (is.read() == 'H') {
            is.read();
            is.read();
            return HESSIAN_FACTORY.createHessian2Input(is).readReply(null);
        }
        is.reset();
        return HESSIAN_FACTORY.createHessianInput(is).readReply(null);
    }
}
