/*
 * Answers "diy" requests in place, e.g. body "abc" gets a 200 reply "diy abc". Responses are
 * passed straight back through the same back channel.
 */
package com.talrinor.front.example;

import com.talrinor.front.inf.DiyBusinessHandlerInf;
import com.talrinor.front.message.WrappedMessage;

/**
 * 示例：自定义处理器，不经转发，直接应答 "diy <内容>"
 */
public class TextDiyHandler implements DiyBusinessHandlerInf {

    public void processRequest(WrappedMessage request) {
        TextMessage outer = (TextMessage) request.getOuterMsg();
        request.getBack().response(new TextMessage(200, "diy " + outer.getText()));
    }

    public void processResponse(WrappedMessage request) {
        request.getBack().response(request.getOuterMsg());
    }
}
