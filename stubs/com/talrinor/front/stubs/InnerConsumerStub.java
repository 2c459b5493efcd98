/*
 * Stand-in for an inner Dubbo consumer of the example deployment: calls FrontService, which the
 * front publishes at 127.0.0.1:20881, and prints what comes back.
 * Usage: InnerConsumerStub <text>
 */
package com.talrinor.front.stubs;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.talrinor.front.example.FrontService;

public class InnerConsumerStub {

    public static FrontService refer(int port) {
        ReferenceConfig<FrontService> reference = new ReferenceConfig<FrontService>();
        reference.setApplication(new ApplicationConfig("inner-consumer-stub"));
        reference.setInterface(FrontService.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        reference.setTimeout(5000);
        return reference.get();
    }

    public static void main(String[] args) {
        FrontService front = refer(20881);
        String text = args.length > 0 ? args[0] : "hello";
        System.out.println("query  -> " + front.query(text));
        System.out.println("notice -> " + front.notice(text));
        System.out.println("fetch  -> " + front.fetch(text));
        System.exit(0);
    }
}
