/*
 * Holds one process-wide thread pool, built lazily from a URL through Dubbo's adaptive ThreadPool
 * extension and then reused. init stores the URL and builds the pool at once, so it must run
 * before the first build, which reads that URL.
 */
package com.talrinor.front.dubbo.dispather;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.threadpool.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ExecutorServiceUtil {

	private static final ExecutorServiceUtil INSTANCE = new ExecutorServiceUtil();
	
	private ExecutorService executor;
	
	private ExecutorServiceUtil() {
	}
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	protected static final String CLIENT_THREAD_POOL_NAME = "BusinessClientHandler";
	private URL url;
	
	public static ExecutorServiceUtil getInstance(){
		return INSTANCE;
	}
	
	public ExecutorService getExcutorService() {
		
		// The write lock covers both the null check and the build, so concurrent first calls
		// create one pool; later init calls with another URL still get the existing pool.
		lock.writeLock().lock();
		try {
			if (executor != null) {
				return executor;
			}
			// The thread name is added only if the URL does not already set one.
			this.url = url.addParameterIfAbsent(Constants.THREAD_NAME_KEY, CLIENT_THREAD_POOL_NAME);
			executor = (ExecutorService) ExtensionLoader.getExtensionLoader(ThreadPool.class).
					getAdaptiveExtension().getExecutor(url);

			if (executor instanceof ThreadPoolExecutor) {
				((ThreadPoolExecutor) executor).prestartAllCoreThreads();
			}
		} finally {
			lock.writeLock().unlock();
		}
		return executor;
	}
	
	public void init(URL url) {
		this.url = url;
		this.getExcutorService();
	}
}
