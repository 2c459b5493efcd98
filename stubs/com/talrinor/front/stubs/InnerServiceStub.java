/*
 * Stand-in for the inner Dubbo service of the example deployment: InnerService on the plain
 * dubbo protocol at 127.0.0.1:20880, answering from its arguments; upper of an empty text throws.
 */
package com.talrinor.front.stubs;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.talrinor.front.example.InnerService;

public class InnerServiceStub implements InnerService {

    public String call(String text) {
        return "echo:" + text;
    }

    public String upper(String text) {
        if (text.isEmpty()) {
            throw new IllegalArgumentException("empty text");
        }
        return text.toUpperCase();
    }

    public String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    public static ServiceConfig<InnerService> export(int port) {
        ServiceConfig<InnerService> service = new ServiceConfig<InnerService>();
        service.setApplication(new ApplicationConfig("inner-service-stub"));
        // NO_AVAILABLE exports without any registry, so consumers have to connect directly by URL.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(InnerService.class);
        service.setRef(new InnerServiceStub());
        service.export();
        return service;
    }

    public static void main(String[] args) throws InterruptedException {
        export(20880);
        System.out.println("inner service stub on 127.0.0.1:20880");
        // Joining the current thread never returns, which keeps the process alive after the
        // export.
        Thread.currentThread().join();
    }
}
