/*
 * Configures a consumer-side Dubbo reference paired with a locally exported placeholder service.
 * At initialization it gives the reference a unique group (the local host) and version (process id
 * plus a counter). It copies codec, keep-alive and heartbeat settings from protocolEx into URL
 * parameters, and when keep-alive is off it adds an allEx dispatcher and thread-pool settings.
 * When the root Spring context is refreshed, it exports a service with the same interface, group
 * and version at addr. Outside keep-alive mode it then initializes the shared executor from a URL
 * built from the same parameters.
 */
package com.talrinor.front.config.spring;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.bytecode.Proxy;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.talrinor.front.dubbo.dispather.ExecutorServiceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class OutReferenceBean<T> extends ReferenceBean<T> implements ApplicationListener<ContextRefreshedEvent> {

    public OutReferenceBean() {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Group and version tie this reference to the service exported in
        // virtualPublishingService, which copies both. Example: pid 4321 gives versions "4321_1"
        // and "4321_2" to the first two beans.
        String group = NetUtils.getLocalHost();
        String version = ConfigUtils.getPid() + "_" + ids.incrementAndGet();
        // 设置组与版本号
        this.setGroup(group);
        this.setVersion(version);

        // putUrlParameter writes into the parameters field directly, so a map must be in place
        // first.
        Map<String, String> parameters = this.getParameters();
        if (parameters == null) {
            parameters = new HashMap<String, String>();
            this.setParameters(parameters);
        }

        // 拼到URL的parameter参数中
        putUrlParameter("protocol.codec", this.protocolEx.getCodec(), null);
        // protocolEx is required; it is dereferenced here and below without a null check.
        putUrlParameter("protocol.keepAlive", String.valueOf(this.protocolEx.isKeepAlive()), null);
        putUrlParameter("protocol.heart", this.protocolEx.getHeart(), null);
        putUrlParameter("protocol.heartbeat", this.protocolEx.getHeartbeat(), null);

        // 非keepalive模式使用allEx
        if (!this.protocolEx.isKeepAlive()) {
            String threadpool;
            String threads;
            String queues;
            // 放方法请求方式，on the fly
            putUrlParameter("dispather", "allEx", "allEx");

            // Each value missing from protocolConfig falls back on its own. Example: threadpool
            // null, threads 50 and queues null give "fixed", "50" and "5000".
            if (this.protocolConfig != null) {
                threadpool = this.protocolConfig.getThreadpool();
                putUrlParameter("threadpool", threadpool, "fixed");
                Integer configThreads = this.protocolConfig.getThreads();
                threads = configThreads == null ? null : String.valueOf(configThreads);
                putUrlParameter("threads", threads, "20");
                Integer configQueues = this.protocolConfig.getQueues();
                queues = configQueues == null ? null : String.valueOf(configQueues);
                putUrlParameter("queues", queues, "5000");
            }
            else {
                // Without a protocolConfig, all three settings take the defaults fixed, 20 and
                // 5000.
                threadpool = "fixed";
                putUrlParameter("threadpool", null, threadpool);
                threads = "20";
                putUrlParameter("threads", null, threads);
                queues = "5000";
                putUrlParameter("queues", null, queues);
            }
        }

        // The protocol comes from the protocols string, which may list several;
        // initExecutorService later reads it back through getProtocol().
        this.setProtocol(this.getProtocols());
        super.afterPropertiesSet();
    }

    /**
     * A null value is replaced by def before checkNameHasSymbol sees it; with a null def, as for
     * codec and heartbeat, null can still be stored. A repeated key overwrites the earlier value.
     */
    protected void putUrlParameter(String key, String value, String def) {
        // 拼到URL的parameter参数中
        if (value == null) {
            value = def;
        }
        this.checkNameHasSymbol(key, value);
        this.parameters.put(key, value);
    }

    // 服务提供方地址，格式为 ip:port
    private String addr;

    /**
     * Required: read unconditionally in afterPropertiesSet and initExecutorService.
     */
    private ProtocolConfigEx protocolEx;
    
    private String protocols;  //支持多协议
    
    /**
     * Optional source of threadpool, threads and queues; consulted only when keep-alive is off.
     */
    private ProtocolConfig protocolConfig;

    /**
     * @return the protocols
     */
    public String getProtocols() {
        return protocols;
    }

    /**
     * @param protocols the protocols to set
     */
    public void setProtocols(String protocols) {
        this.protocols = protocols;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public ProtocolConfigEx getProtocolEx() {
        return protocolEx;
    }

    public void setProtocolEx(ProtocolConfigEx protocolEx) {
        this.protocolEx = protocolEx;
    }

    public ProtocolConfig getProtocolConfig() {
        return protocolConfig;
    }

    public void setProtocolConfig(ProtocolConfig protocolConfig) {
        this.protocolConfig = protocolConfig;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Only a context without a parent runs this, so refresh events that carry a child context
        // do not export a second placeholder service.
        if (event.getApplicationContext().getParent() == null) {
            // 虚拟发布一个特殊的service,来代理服务提供方，来接收请求转发
            virtualPublishingService(event.getApplicationContext());
            // Runs after the export; in keep-alive mode it returns at once.
            this.initExecutorService();
        }
    }

    private void initExecutorService() {
        //keepAlive模式下无需使用外部线程池
        if(this.protocolEx.isKeepAlive()) {
            return;
        }
                
        String ip = addr.substring(0, addr.indexOf(":"));
        String port = addr.substring(addr.indexOf(":") + 1);
        // The URL carries this reference's parameters, including the dispatcher and thread-pool
        // settings chosen in afterPropertiesSet.
        URL url = new URL(this.getProtocol(), ip, Integer.parseInt(port), this
            .getInterface(), this.getParameters());
        ExecutorServiceUtil.getInstance().init(url);
    }

    /**
     * Exports a service on protocol "business" at addr that reuses this reference's interface,
     * registry, group and version, with a generated proxy created without a handler as its
     * implementation.
     */
    private void virtualPublishingService(ApplicationContext context) {
        logger.info("OutReference virtualPublishingService begin .");
        String ip = addr.substring(0, addr.indexOf(":"));
        String port = addr.substring(addr.indexOf(":") + 1);
        ApplicationConfig application = this.getApplication();
        // Falls back to an application named "Front-provider" when none is configured.
        if (application == null) {
            application = new ApplicationConfig();
            application.setName("Front-provider");
        }

        // 虚拟发布服务
        RegistryConfig registry = this.getRegistry();

        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setName("business");
        protocol.setPort(Integer.valueOf(port));
        protocol.setHost(ip);

        ServiceConfig service = new ServiceConfig();
        service.setApplication(application);
        Map<String, String> paras = service.getParameters();
        if (paras == null) {
            paras = new HashMap<String, String>();
            service.setParameters(paras);
        }
        // 非服务中心模式，不注册中心
        paras.put("isserver", "false");

        service.setRegistry(registry);
        service.setProtocol(protocol);
        service.setInterface(this.getInterfaceClass());

        // Group and version were set in afterPropertiesSet, so this service matches this reference
        // exactly.
        service.setGroup(this.getGroup());
        service.setVersion(this.getVersion());

        // 虚拟的服务接口实现
        service.setRef(Proxy.getProxy(new Class[] { this.getInterfaceClass() }).newInstance());
        // Remote scope exports only over the network protocol, not as an in-JVM local service.
        service.setScope("remote");
        service.export();
        this.service = service;
        logger.info("OutReference virtualPublishingService end .");
    }

    private ServiceConfig service = null;

    /**
     * Static, so every instance draws from one counter and each bean's version suffix is distinct.
     */
    private static final AtomicLong ids = new AtomicLong(0);

}
