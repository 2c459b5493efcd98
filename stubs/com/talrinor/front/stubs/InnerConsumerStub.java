/*
 * Stand-in for an inner Dubbo consumer of the example deployment: calls FrontService, which the
 * front publishes at 127.0.0.1:20881, and prints what comes back.
 * Usage: InnerConsumerStub <text> [method...]   (FrontService methods, default: query notice)
 */
package com.talrinor.front.stubs;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.talrinor.front.example.FrontService;

import java.util.Arrays;

public class InnerConsumerStub {

    public static FrontService refer(int port) {
        ReferenceConfig<FrontService> reference = new ReferenceConfig<FrontService>();
        reference.setApplication(new ApplicationConfig("inner-consumer-stub"));
        reference.setInterface(FrontService.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        reference.setTimeout(5000);
        return reference.get();
    }

    public static void main(String[] args) throws Exception {
        FrontService front = refer(20881);
        String text = args.length > 0 ? args[0] : "hello";
        String[] methods = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] { "query", "notice" };
        for (String method : methods) {
            System.out.println(method + " -> " + FrontService.class.getMethod(method, String.class).invoke(front, text));
        }
        System.exit(0);
    }
}
