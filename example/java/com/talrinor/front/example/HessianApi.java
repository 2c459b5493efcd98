package com.talrinor.front.example;

/**
 * 示例：外部系统以 Hessian 调用的接口（HessianCodec 的 api 类），外部 Hessian 服务也实现它
 */
public interface HessianApi {

    String upper(String text);

    String reverse(String text);
}
