/*
 * Stand-in for an outer Hessian client: calls HessianApi through the front at
 * http://127.0.0.1:8088/hessian with Hessian's own proxy and prints what comes back.
 * Usage: HessianClientStub <text> [1|2]   (Hessian 1 or Hessian 2 call, default 2)
 */
package com.talrinor.front.stubs;

import com.caucho.hessian.client.HessianProxyFactory;
import com.talrinor.front.example.HessianApi;

import java.net.MalformedURLException;

public class HessianClientStub {

    public static HessianApi connect(int port, boolean hessian2) throws MalformedURLException {
        HessianProxyFactory factory = new HessianProxyFactory();
        factory.setHessian2Request(hessian2);
        factory.setHessian2Reply(hessian2);
        return (HessianApi) factory.create(HessianApi.class, "http://127.0.0.1:" + port + "/hessian");
    }

    public static void main(String[] args) throws MalformedURLException {
        HessianApi api = connect(8088, args.length < 2 || "2".equals(args[1]));
        String text = args.length > 0 ? args[0] : "hello";
        System.out.println("upper   -> " + api.upper(text));
        System.out.println("reverse -> " + api.reverse(text));
    }
}
