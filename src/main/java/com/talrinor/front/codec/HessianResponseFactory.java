/*
 * Makes the HTTP response parser create InnerHessianResponse objects instead of plain
 * DefaultHttpResponse ones.
 */
package com.talrinor.front.codec;

import com.talrinor.front.message.DefaultHttpResponse;
import com.talrinor.front.message.InnerHessianResponse;

public class HessianResponseFactory extends HttpResponseFactory {
    @Override
    protected DefaultHttpResponse newHttpResponse() {
        return new InnerHessianResponse();
    }
}
