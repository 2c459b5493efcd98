/*
 * Command-line entry point that builds a Spring XML application context from the file names given
 * as arguments and starts it. It then blocks the main thread until the JVM shuts down. A shutdown
 * hook stops and closes the context, then clears the running flag and notifies the waiting thread
 * so main can return.
 */
package com.talrinor.front.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {
 
    /**
     * The flag is volatile and is also read under the Main.class lock, so the waiting loop sees
     * the hook's update.
     */
    private static volatile boolean running = true; 
    private static final Logger log = LoggerFactory.getLogger(Main.class);
    private static ClassPathXmlApplicationContext context;

    public static void main(String[] args) {
        if (args == null || args.length == 0) {
            log.info("Main args is null .eg : Main xxx.xml bbb.xml...");
            System.exit(1);
        }
        start(args);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    Main.stop();
                } catch (Throwable t) {
                    log.error(t.getLocalizedMessage(), t);
                }
                synchronized (Main.class) {
                    running = false;
                    Main.class.notify();
                }
            }
        });

        // The while loop rechecks the flag after every wake-up, and it swallows any Throwable from
        // wait, such as an interrupt, so only the hook can end the wait.
        synchronized (Main.class) {
            while (running) { 
                try {
                    Main.class.wait();
                } catch (Throwable e) {}
            }
        }
    }
 
    public static void start(String[] args) {
        log.info("start front server");
        if (args == null || args.length == 0) {
            log.error("spring xml config is null");
            return;
        }
        context = new ClassPathXmlApplicationContext(args.clone());
		context.start();
        log.info("start front server end...");
    }

    public static void stop() {
        log.info("stop front server");
		if(context != null) {
			context.stop();
			context.close();
		}
        log.info("stop front server end...");
    } 
     
}
