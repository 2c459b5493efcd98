/*
 * Lists the eight stages a message passes through between the outer and inner sides. Each stage
 * has a numeric code, a direction type and a description.
 */
package com.talrinor.front.message;

public enum StateEnum {

    /**
     * Codes run 0 to 7 in declaration order; type 0 marks the outer-to-inner flow and type 1 the
     * inner-to-outer flow.
     */
    INNER2OUTER_OUTER(0,0,"内部消息转换外部消息{外部请求内部}"),
    INNER2OUTER_INNER(1,1,"内部消息转换外部消息{内部请求外部}"),
    CALL_INNER(2,0,"调用内部服务{外部请求内部}"),
    OUTER2INNER_OUTER(3,0,"外部消息转换内部消息{外部请求内部}"),
    OUTER2INNER_INNER(4,1,"外部消息转换内部消息{内部请求外部}"),
    CALL_OUTER(5,1,"调用外部服务{内部请求外部}"),
    RESPONSE_INNER(6,1,"回复内部请求{内部请求外部}"),
    RESPONSE_OUTER(7,0,"回复外部请求{外部请求内部}");
    int code;
    int type; //0 外部->内部  1:内部->外部
    String msg;
    StateEnum(int code,int type,String msg){
        this.code=code;
        this.type=type;
        this.msg=msg;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // Prints the fields instead of the constant name, so the name of the constant does not
        // appear.
        return "StateEnum{" +
                "code=" + code +
                ", type=" + type +
                ", msg='" + msg + '\'' +
                '}';
    }
}
