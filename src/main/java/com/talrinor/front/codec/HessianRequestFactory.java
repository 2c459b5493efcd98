/*
 * Makes the HTTP request parser create InnerHessianRequest objects instead of plain
 * DefaultHttpRequest ones.
 */
package com.talrinor.front.codec;

import com.talrinor.front.message.DefaultHttpRequest;
import com.talrinor.front.message.InnerHessianRequest;

public class HessianRequestFactory extends HttpRequestFactory {
    @Override
    protected DefaultHttpRequest newHttpRequest() {
        return new InnerHessianRequest();
    }
}
