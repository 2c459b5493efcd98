/*
 * Wraps one exchange between the outer and inner sides. It pairs the outer and inner messages with
 * their targets, the current stage, fault details and a reply callback. setFault records a failure
 * and closeSource later hands it to the callback.
 */
package com.talrinor.front.message;

import com.talrinor.front.rpc.ResponseCallback;

import java.io.Serializable;

/**
 * 消息的包装类
 */
public class WrappedMessage implements Serializable,Cloneable{
	private StateEnum state;//状态
    private boolean isFault;
    private Throwable throwable;
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 unless the id constructor is used.
	 */
	private long id;
	private Target outTarget;
	private Target inTarget;
	/**
	 * 外部的接口规范
	 */
	private MessageSpecInf outerMsg;
	/**
	 * 内部的接口规范
	 */
	private MessageSpecInf innerMsg;

	/**
	 * Transient, so a serialized copy arrives with no callback and its closeSource does nothing.
	 */
	private transient ResponseCallback back;
	/**
	 * 进入内部/外部队列的时间
	 */
	private long enterQTime;
	/**
	 * Only this constructor stamps enterQTime; the others leave it 0 until setEnterQTime is
	 * called.
	 */
	public WrappedMessage(MessageSpecInf outerMsg,MessageSpecInf innerMsg) {
		this.outerMsg = outerMsg;
		this.innerMsg = innerMsg;
		this.enterQTime = System.currentTimeMillis();
	}
	public WrappedMessage() {
	}
	public MessageSpecInf getOuterMsg() {
		return outerMsg;
	}
	public void setOuterMsg(MessageSpecInf outerMsg) {
		this.outerMsg = outerMsg;
	}
	/**
	 * Uses Object.clone, so the copy shares the same messages, targets and callback objects.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public void setInnerMessage(MessageSpecInf inner) {
		this.innerMsg = inner;
	}
	public MessageSpecInf getInnerMessage() {
		return innerMsg;
	}
	public long getEnterQTime() {
		return enterQTime;
	}
	public void setEnterQTime(long enterQTime) {
		this.enterQTime = enterQTime;
	}
	public long getId() {
		return id;
	}
	public WrappedMessage(long id) {
		this.id = id;
	}
	public ResponseCallback getBack() {
		return back;
	}
	public void setBack(ResponseCallback back) {
		this.back = back;
	}
	public Target getOutTarget() {
		return outTarget;
	}
	public void setOutTarget(Target outTarget) {
		this.outTarget = outTarget;
	}
	public Target getInTarget() {
		return inTarget;
	}
	public void setInTarget(Target inTarget) {
		this.inTarget = inTarget;
	}

    /**
     * Passes the recorded throwable, or null when no fault was set, to the callback if one is
     * present.
     */
    public void closeSource(){
        if(back!=null){
            back.response(throwable);
        }
    }
    /**
     * The fault flag is set even when t is null, so isFault can be true while getThrowable returns
     * null.
     */
    public void setFault(Throwable t){
        this.isFault= true;
        this.throwable=t;
    }
    public void setState(StateEnum state){
        this.state=state;
    }

    public StateEnum getState() {
        return state;
    }

    public boolean isFault() {
        return isFault;
    }

    public Throwable getThrowable() {
        return throwable;
    }


}
