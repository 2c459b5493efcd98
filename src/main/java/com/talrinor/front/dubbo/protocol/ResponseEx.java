/*
 * Dubbo Response with an extra isExtEvent flag that is false until set; its constructors pass the
 * id, and optionally a version, straight to Response.
 */
package com.talrinor.front.dubbo.protocol;

import com.alibaba.dubbo.remoting.exchange.Response;

public class ResponseEx extends Response {
   boolean isExtEvent = false;
    
    public ResponseEx(long id) {
        super(id);
    }

    public ResponseEx(long id, String version) {
        super(id, version);
    }

    public boolean isExtEvent() {
        return isExtEvent;
    }

    public void setExtEvent(boolean isExtEvent) {
        this.isExtEvent = isExtEvent;
    }

}
