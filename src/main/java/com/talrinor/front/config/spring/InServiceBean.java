/*
 * Replaces the exported service implementation with a generated proxy of the service interface,
 * backed by an InServiceProxyHandler. Before the parent's export runs, the handler gets two
 * things: the Spring context, and a map from method name to Target. That map is built by laying
 * each method's OutTransformConfig settings over this bean's six defaults. The defaults are also
 * stored once more under the key "(TRANSFORM_GLOBAL_KEY)". setRef must come before
 * super.afterPropertiesSet so that the proxy, not any configured ref, is what gets exported.
 */
package com.talrinor.front.config.spring;

import com.alibaba.dubbo.common.bytecode.Proxy;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.spring.ServiceBean;
import com.talrinor.front.core.impl.InServiceProxyHandler;
import com.talrinor.front.message.Target;

import java.util.HashMap;
import java.util.Map;

public class InServiceBean<T> extends ServiceBean<T> {

    public InServiceBean() {

    }

    public void afterPropertiesSet() throws Exception {

        InServiceProxyHandler sph = new InServiceProxyHandler();
        sph.setApplicationContext(getSpringContext());
        sph.addOutTransMap(getOutTransform());
        // Any ref given in configuration is overwritten here; the proxy is generated for
        // getInterfaceClass() only.
        setRef((T) Proxy.getProxy(getInterfaceClass()).newInstance(sph));
        super.afterPropertiesSet();
    }

    /**
     * Each field starts from the bean-level value and is replaced only when the method's config
     * holds a non-null value. Example: bean target A and convertor C, and method "query" sets only
     * target B; "query" then maps to Target(B, C, plus the bean's transform settings).
     */
    protected Map<String, Target> getOutTransform() {
        Map<String, Target> map = new HashMap<String, Target>();
        for (MethodConfig mc : getMethods()) {
            // Every method config must be an OutTransformConfig; a plain MethodConfig makes this
            // cast throw ClassCastException.
            OutTransformConfig otfc = (OutTransformConfig) mc;
            String transformOutMethod = getTransformOutMethod();
            Object transformOut = getTransformOut();
            String transformInMethod = getTransformInMethod();
            Object transformIn = getTransformIn();
            Object target = getTarget();
            Object convertor = getConvertor();
            if (otfc.getTarget() != null) {
                target = otfc.getTarget();
            }
            if (otfc.getConvertor() != null) {
                convertor = otfc.getConvertor();
            }
            if (otfc.getTransformOut() != null) {
                transformOut = otfc.getTransformOut();
            }
            if (otfc.getTransformOutMethod() != null) {
                transformOutMethod = otfc.getTransformOutMethod();
            }
            if (otfc.getTransformIn() != null) {
                transformIn = otfc.getTransformIn();
            }
            if (otfc.getTransformInMethod() != null) {
                transformInMethod = otfc.getTransformInMethod();
            }
            map.put(mc.getName(), new Target(target, convertor, transformOut, transformOutMethod, transformIn,
                transformInMethod));
        }
        // Written after the loop, so a method actually named "(TRANSFORM_GLOBAL_KEY)" would be
        // replaced by the bean-level defaults.
        map.put("(TRANSFORM_GLOBAL_KEY)", new Target(this.getTarget(), this.getConvertor(), this
            .getTransformOut(), this.getTransformOutMethod(), this.getTransformIn(), this.getTransformInMethod()));
        return map;
    }

    protected boolean isLegalTransformMethod(Object transform, String transformMethod) {
        return false;
    }

    /**
     * Bean-level defaults for every method; any may be null, and a null passes into Target
     * unchanged when no method overrides it.
     */
    private Object transformOut;

    private String transformOutMethod;

    private Object transformIn;

    private String transformInMethod;

    private Object target;

    private Object convertor;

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

}
