package com.talrinor.front.example;

/**
 * 示例：内部 Dubbo 服务接口（stubs 中的 InnerServiceStub 提供实现）
 */
public interface InnerService {

    String call(String text);

    String upper(String text);

    String reverse(String text);
}
