/*
 * Checked exception carrying a return code and a message text. The no-argument form takes both
 * from MappingMgr's defaults, and the message also becomes the exception's detail message.
 */
package com.talrinor.front.exception;

import com.talrinor.front.util.MappingMgr;

public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusinessException() {
		this(MappingMgr.getInstance().getDefRetcode(), MappingMgr.getInstance().getDefRetMsg());
	}
	public BusinessException(final String retcode, final String memo) {
		this(retcode,memo,null);
	}
	
	public BusinessException(final String retcode, final String memo,Throwable throwable){
		super(memo,throwable);
		m_memo = memo;
		m_retcode = retcode;
	}

	private String m_retcode;

	private String m_memo;

	/**
	 * m_retcode 返回mRetcode
	 */
	public final String getRetcode() {
		// A null code is not stored as a default; MappingMgr's default is looked up again at each
		// call.
		return m_retcode != null ? m_retcode : MappingMgr.getInstance().getDefRetcode();
	}

	/**
	 * m_memo 返回mMemo
	 */
	public final String getMemo() {
		return  m_memo != null ? m_memo : MappingMgr.getInstance().getDefRetMsg();
	}

}
