/*
 * A Dubbo method config that carries an optional target, convertor, and in/out transform objects
 * with their method names. InServiceBean casts each configured method to this type. For that
 * method name, it uses every non-null value here in place of the service bean's own value.
 */
package com.talrinor.front.config.spring;

import com.alibaba.dubbo.config.MethodConfig;

public class OutTransformConfig extends MethodConfig {

    /**
     * A null field inherits the bean-level value, so a method cannot clear a value that is set on
     * the bean.
     */
    private Object target;

    private Object convertor;

    private Object transformOut;

    private String transformOutMethod;

    private Object transformIn;

    private String transformInMethod;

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
}
