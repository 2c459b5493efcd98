/*
 * Holds one group of inbound transform settings for OutServiceBean: a list of funcodes plus an
 * optional target, target method, convertor, and in/out transform objects with their method names.
 * OutServiceBean.getInTransform builds a single Target from it, using each non-null field in place
 * of the service bean's default. It registers that same Target under every funcode.
 */
package com.talrinor.front.config.spring;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class InTransformConfig implements Serializable {

    /**
     * Must be non-null when consumed, because getInTransform iterates it directly; a code repeated
     * in a later config takes that later config's Target.
     */
    private List<String> funcodes;

    private Object transformOut;

    private String transformOutMethod;

    private Object transformIn;

    private String transformInMethod;

    private Object target;

    /**
     * Copied onto the Target only when non-null; the service bean has no default of its own for
     * it.
     */
    private String targetMethod;

    private Object convertor;
    
    private Map<String, String> parameters;

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getTargetMethod() {
        return targetMethod;
    }

    public void setTargetMethod(String targetMethod) {
        this.targetMethod = targetMethod;
    }

    public List<String> getFuncodes() {
        return funcodes;
    }

    public void setFuncodes(List<String> funcodes) {
        this.funcodes = funcodes;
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

    public Object getTransformOut() {
        return transformOut;
    }

    /**
     * 将引擎返回的结果引入本地应用时的转换
     * 
     * @param transformOut
     */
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

    /**
     * 将本地应用向外输出引擎前的转换
     * 
     * @param transformIn
     */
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
