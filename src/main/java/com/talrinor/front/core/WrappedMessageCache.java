/*
 * Process-wide singleton that holds in-flight wrapped messages in two concurrent maps. One map is
 * keyed by ids the caller supplies, the other by ids generated from a counter.
 */
package com.talrinor.front.core;

import com.talrinor.front.message.WrappedMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class WrappedMessageCache {
	private static final WrappedMessageCache CACHE = new WrappedMessageCache();
	private final Map<String, WrappedMessage> ASYN_CACHE = new ConcurrentHashMap<String, WrappedMessage>();
	private final Map<String, WrappedMessage> SYN_CACHE = new ConcurrentHashMap<String, WrappedMessage>();
	public static final String NAME_KEY = "WM_ID";
	private static AtomicLong raw_id = new AtomicLong(0);

	private WrappedMessageCache() {

	}

	public static WrappedMessageCache getInstance() {
		return CACHE;
	}

	/**
	 * putIfAbsent keeps the first message when an id repeats and then throws
	 * IllegalStateException; on success the method returns null.
	 */
	public WrappedMessage put2AsynCache(String id, WrappedMessage wm) {
		if (ASYN_CACHE.putIfAbsent(id, wm) != null) {
			throw new IllegalStateException(String.format("通讯流水重复(%s)! ", id));
		}
		return null;
	}

	public WrappedMessage removeAsynCache(String id) {
		return ASYN_CACHE.remove(id);
	}

	/**
	 * Ids come from a static counter that starts at 0, so the first call returns "1" and the next
	 * "2".
	 */
	public String put2SynCache(WrappedMessage wm) {
		long id = raw_id.incrementAndGet();
		String ids = String.valueOf(id);
		if (SYN_CACHE.containsKey(ids)) {
			throw new IllegalStateException(String.format("通讯流水重复(%s)! ", ids));
		}
		SYN_CACHE.put(ids, wm);
		return ids;
	}

	/**
	 * Removing an unknown id returns null and changes nothing.
	 */
	public WrappedMessage removeSynCache(String id) {
		return SYN_CACHE.remove(id);
	}
}
