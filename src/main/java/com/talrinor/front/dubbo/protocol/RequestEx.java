/*
 * Dubbo Request carrying one extra flag, isExtEvent, which stays false until set through its
 * setter.
 */
package com.talrinor.front.dubbo.protocol;

import com.alibaba.dubbo.remoting.exchange.Request;

public class RequestEx extends Request {
   boolean isExtEvent = false;

    public boolean isExtEvent() {
        return isExtEvent;
    }

    public void setExtEvent(boolean isExtEvent) {
        this.isExtEvent = isExtEvent;
    }
}
