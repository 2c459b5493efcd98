package com.talrinor.front.message;

/**
 * Holds a target object with the method name to call on it, plus a convertor and optional outbound
 * and inbound transformer objects with their method names. All of them are plain mutable
 * properties.
 */
public class Target{
	private Object target;
	/**
	 * Defaults to "call" unless setTargetMethod replaces it.
	 */
	private String targetMethod="call";

	/**
	 * Stored and exposed only through its getter and setter here.
	 */
	private Object convertor;
	/**
	 * 外出消息转换器
	 */
	private Object transformOut;
	/**
	 * 对接收到的对象进行格式化的方法
	 */
	private String transformOutMethod;
	/**
	 * 内向消息转换器
	 */
	private Object transformIn;
	/**
	 * 对接收到的对象进行格式化的方法
	 */
	private String transformInMethod;
	
	/**
	 * Sets every field except targetMethod.
	 */
	public Target(Object target, Object convertor, Object transformOut,
			String transformOutMethod, Object transformIn,
			String transformInMethod) {
		super();
		this.target = target;
		this.convertor = convertor;
		this.transformOut = transformOut;
		this.transformOutMethod = transformOutMethod;
		this.transformIn = transformIn;
		this.transformInMethod = transformInMethod;
	}
	/**
	 * Leaves both transformers and their method names null.
	 */
	public Target(Object target, Object convertor) {
		super();
		this.target = target;
		this.convertor = convertor;
	}
	public String getTargetMethod() {
		return targetMethod;
	}
	public void setTargetMethod(String targetMethod) {
		this.targetMethod = targetMethod;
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
	/**
	 * Leaves out convertor and targetMethod, so two Targets that differ only in those print the
	 * same.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Target [").append("target=").append(target)
				.append(",transformOut=").append(transformOut)
				.append(",transformOutMethod=").append(transformOutMethod)
				.append(",transformIn=").append(transformIn)
				.append(",transformInMethod=").append(transformInMethod)
				.append("]");
		return sb.toString();
	}
	
}
