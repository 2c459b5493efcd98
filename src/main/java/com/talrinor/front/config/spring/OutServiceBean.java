/*
 * Exports an existing Spring bean as a Dubbo service after handing it a funcode-keyed transform
 * table. Initialization first writes codec, keep-alive, heartbeat and port values from protocolEx
 * and this bean into URL parameters. It then fetches the bean that implements the service
 * interface and calls its setInTransMap method reflectively with the table. It sets that bean as
 * ref before the parent's export runs. The table maps every funcode of every InTransformConfig to
 * a Target built from that config's non-null values over this bean's defaults, plus a global
 * default entry and a response entry.
 */
package com.talrinor.front.config.spring;

import com.alibaba.dubbo.config.spring.ServiceBean;
import com.esotericsoftware.reflectasm.MethodAccess;
import com.talrinor.front.message.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class OutServiceBean<T> extends ServiceBean<T> {

    public OutServiceBean() {

    }

    public void afterPropertiesSet() throws Exception {

        // Created if absent because the puts below write straight into this map.
        Map<String, String> parameters = this.getParameters();
        if (parameters == null) {
            parameters = new HashMap<String, String>();
            this.setParameters(parameters);
        }

        // 拼到URL的parameter参数中
        this.checkNameHasSymbol("protocol.codec", this.protocolEx.getCodec());
        // protocolEx must be set; it is dereferenced without a null check.
        parameters.put("protocol.codec", this.protocolEx.getCodec());
        this.checkNameHasSymbol("protocol.keepAlive", String.valueOf(this.protocolEx.isKeepAlive()));
        parameters.put("protocol.keepAlive", String.valueOf(this.protocolEx.isKeepAlive()));
        
        this.checkNameHasSymbol("protocol.heart", this.protocolEx.getHeart());
        parameters.put("protocol.heart", this.protocolEx.getHeart());

        // Uses this bean's own port field; left unset it is 0 and stored as "0".
        this.checkNameHasSymbol("protocol.port", String.valueOf(this.getPort()));
        parameters.put("protocol.port", String.valueOf(this.getPort()));

        // 取出接口实现并设置转换映射
        ApplicationContext ac = this.getSpringContext();
        // Looks the implementation up by type, so exactly one bean of the interface type must
        // exist; with none or several, Spring throws.
        T outerImpl = (T) ac.getBean(this.getInterfaceClass());
        // The implementation's runtime class must have a non-private method named setInTransMap
        // that accepts the map, or the invoke throws and initialization stops.
        MethodAccess ma = MethodAccess.get(outerImpl.getClass());
        ma.invoke(outerImpl, "setInTransMap", getInTransform());
        // 直接设置发布接口的实现，就是dubbo内部接口的实现
        this.setRef(outerImpl);
        // Runs last so the exported ref is the bean that already holds the transform table.
        super.afterPropertiesSet();
    }

    /**
     * Example: one config with funcodes ["1001", "1002"] and target X, and bean convertor C; both
     * codes map to the same Target(X, C, plus the bean's transforms). A funcode that appears again
     * in a later config overwrites the earlier entry.
     */
    protected Map<String, Target> getInTransform() {
        Map<String, Target> map = new HashMap<String, Target>();
        // transforms must be non-null; an empty list leaves only the two special entries.
        for (InTransformConfig itfc : transforms) {
            String transformOutMethod = getTransformOutMethod();
            Object transformOut = getTransformOut();
            String transformInMethod = getTransformInMethod();
            Object transformIn = getTransformIn();
            Object target = getTarget();
            Object convertor = getConvertor();
            if (itfc.getTarget() != null) {
                target = itfc.getTarget();
            }
            if (itfc.getConvertor() != null) {
                convertor = itfc.getConvertor();
            }
            if (itfc.getTransformOut() != null) {
                transformOut = itfc.getTransformOut();
            }
            if (itfc.getTransformOutMethod() != null) {
                transformOutMethod = itfc.getTransformOutMethod();
            }
            if (itfc.getTransformIn() != null) {
                transformIn = itfc.getTransformIn();
            }
            if (itfc.getTransformInMethod() != null) {
                transformInMethod = itfc.getTransformInMethod();
            }

            List<String> funcodes = itfc.getFuncodes();
            Target t = new Target(target, convertor, transformOut, transformOutMethod, transformIn, transformInMethod);
            // Set on the one Target instance that all of this config's funcodes share.
            if (itfc.getTargetMethod() != null) {
                t.setTargetMethod(itfc.getTargetMethod());
            }

            for (String funcode : funcodes) {
                map.put(funcode, t);
            }
        }

        // Put after the loop, so a funcode equal to either special key is replaced.
        map.put("(TRANSFORM_GLOBAL_KEY)", new Target(this.getTarget(), this.getConvertor(), this
            .getTransformOut(), this.getTransformOutMethod(), this.getTransformIn(), this.getTransformInMethod()));

        // Only the response object is set; the other five slots are null.
        map.put("(RESPONSE_TARGET_KEY)", new Target(this.getResponse(), null, null, null, null, null));

        return map;
    }

    private int port;

    private ProtocolConfigEx protocolEx;

    private List<InTransformConfig> transforms;

    private Object transformOut;

    private String transformOutMethod;

    private Object transformIn;

    private String transformInMethod;

    private Object target;

    private Object convertor;

    /**
     * Reaches the implementation only through the "(RESPONSE_TARGET_KEY)" entry of the table.
     */
    private Object response;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public ProtocolConfigEx getProtocolEx() {
        return protocolEx;
    }

    public void setProtocolEx(ProtocolConfigEx protocolEx) {
        this.protocolEx = protocolEx;
    }

    public List<InTransformConfig> getTransforms() {
        return transforms;
    }

    public void setTransforms(List<InTransformConfig> transforms) {
        this.transforms = transforms;
    }

    public Object getTransformOut() {
        return transformOut;
    }

    public void setTransformOut(Object transformOut) {
        this.transformOut = transformOut;
    }

    public String getTransformOutMethod() {
        return transformOutMethod;
    }

    public void setTransformOutMethod(String transformOutMethod) {
        this.transformOutMethod = transformOutMethod;
    }

    public Object getTransformIn() {
        return transformIn;
    }

    public void setTransformIn(Object transformIn) {
        this.transformIn = transformIn;
    }

    public String getTransformInMethod() {
        return transformInMethod;
    }

    public void setTransformInMethod(String transformInMethod) {
        this.transformInMethod = transformInMethod;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getConvertor() {
        return convertor;
    }

    public void setConvertor(Object convertor) {
        this.convertor = convertor;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

}
