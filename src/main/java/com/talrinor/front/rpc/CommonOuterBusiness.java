/*
 * Contract for handling a message from the outer side: it returns a reply and may throw.
 */
package com.talrinor.front.rpc;

import com.talrinor.front.message.MessageSpecInf;

public interface CommonOuterBusiness {
    /**
     * Outer Service 调用此Client的应用监听，允许抛出异常
     */
    MessageSpecInf call(MessageSpecInf msg, String outid) throws Exception;

}
