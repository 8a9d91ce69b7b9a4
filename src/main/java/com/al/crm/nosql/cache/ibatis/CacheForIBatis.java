package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.AbstractCacheForApp;
import com.al.crm.nosql.cache.CacheException;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.ICacheKey;
import com.al.crm.nosql.cache.util.thread.AbstractInfiniteLoopTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.reflection.MetaObject;
import org.springframework.util.DigestUtils;

/**
 * The MyBatis cache that QueryCachingExecutorPlugin gives the select statements it caches. Each
 * result is kept under cacheObjDir, and its key is recorded in the set named cacheObjDir, so that
 * clear() finds what this cache wrote.
 */
public class CacheForIBatis extends AbstractCacheForApp implements Cache {

	/**
	 * The settings handleProperties applies, each keyed "dbQryCache." + its name.
	 */
	private static final String[] SETTINGS = { "cacheObjDir", "cacheCountSubDir", "asynchronizedCache",
			"needCount", "maxSizePerObj", "minAsynThreads", "maxAsynThreads", "staticClassAttrOfKeySuffix" };

	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public CacheForIBatis(String id) {
		super(id);
	}

	/**
	 * The MD5 hex of the MyBatis CacheKey's text (statement, paging, SQL and parameters), then "_"
	 * and the key suffix when one is configured: a key every backend takes.
	 */
	@Override
	protected ICacheKey extractCacheKey(Object key) {
		String cacheKey = DigestUtils.md5DigestAsHex(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
		if (existsKeySuffix()) {
			cacheKey += "_" + getKeySuffixFromStaticClassAttr();
		}
		return new QueryCacheKey(cacheKey);
	}

	@Override
	protected void putOtherIntoCache(ICacheKey cacheKey, ICache cache) {
		cache.sadd(cacheObjDir, cacheKey.getKey());
	}

	/**
	 * Removes every result this cache recorded, then the record. A backend that keeps no sets has
	 * none.
	 */
	public void clear() {
		try {
			ICache cache = getCache();
			Collection<String> keys = cache.getMembers(cacheObjDir);
			if (keys != null) {
				cache.batchRemove(cacheObjDir, new ArrayList<String>(keys));
				cache.remove(cacheObjDir);
			}
		} catch (IOException e) {
			throw new CacheException(e);
		}
	}

	/**
	 * @return how many results are recorded
	 */
	public int getSize() {
		try {
			Collection<String> keys = getCache().getMembers(cacheObjDir);
			return keys == null ? 0 : keys.size();
		} catch (IOException e) {
			throw new CacheException(e);
		}
	}

	public ReadWriteLock getReadWriteLock() {
		return readWriteLock;
	}

	/**
	 * Runs inside AbstractCacheForApp's constructor, before this class's fields are set.
	 */
	@Override
	protected AbstractInfiniteLoopTask newAsynchronizedCacheTask(AbstractCacheForApp app) {
		return new AsynchronizedCacheTask(app);
	}

	/**
	 * Applies each setting that props names; runs from setConfigLocation and on every push of the
	 * configuration centre.
	 */
	@Override
	protected void handleProperties(Properties props) {
		MetaObject metaCache = MetaObject.forObject(this);
		for (String name : SETTINGS) {
			String value = props.getProperty("dbQryCache." + name);
			if (value != null) {
				metaCache.setValue(name, int.class == metaCache.getSetterType(name) ? Integer.valueOf(value.trim()) : value);
			}
		}
	}

	private static class QueryCacheKey implements ICacheKey {
		private final String key;

		QueryCacheKey(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		@Override
		public String toString() {
			return key;
		}
	}
}
