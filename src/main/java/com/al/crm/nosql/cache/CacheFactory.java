/*
 * Process-wide registry that builds ICache backends from properties and reuses them. getInstance
 * lazily creates the single factory under its own lock. getCache loads a properties file or takes
 * Properties, overlays unified-config values, and returns the stored backend for the same
 * properties hash code or creates one chosen by cache.backend. destroy shuts down every stored
 * backend.
 */
package com.al.crm.nosql.cache;

import com.al.crm.nosql.cache.impl.LocalCache;
import com.al.crm.nosql.cache.impl.MemcachedCache;
import com.al.crm.nosql.cache.impl.RedisCache;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheFactory {
    private static Logger logger = LoggerFactory.getLogger(CacheFactory.class);
    /**
     * Keyed by Properties.hashCode taken after the unified-config overlay, so equal property
     * contents map to one backend.
     */
    private Map<Integer,ICache> caches = new HashMap<Integer,ICache>();
    
    private static CacheFactory factory = null;
    private static byte[] lockGetInstance = new byte[0];
    private static byte[] lockGetCache = new byte[0];
    
    public static CacheFactory getInstance(){
    	synchronized (lockGetInstance) {
    		if (factory == null){
    			factory = new CacheFactory();
    		}
        	return factory;
		}
    }
    
    public ICache getCache() throws IOException{
    	return getCache(ICache.DEFAULT_PROPERTIES_FILE_NAME);
    }
    
    /**
     * A null file name falls back to the default properties file.
     */
    public ICache getCache(String propFile) throws IOException{
    	Properties props = null;
    	if(propFile != null) {
    		props = Utils.getProperties(getClass(), propFile);
    	}
    	else {
    		props = Utils.getProperties(getClass(), ICache.DEFAULT_PROPERTIES_FILE_NAME);
    	}
    	return getCache(props);
    }
    
    public ICache getCache(Properties props){
    	 synchronized (lockGetCache) {
    		 Utils.overrideFromUniConfig(props);
    		 // 如果本工程中不存一致的缓存实现，则生成一个新的缓存实现
    		 if(caches.get(props.hashCode())!=null){
    			 return caches.get(props.hashCode());
    		 }
    		 ICache cache = null;
    		 // cache.backend is compared ignoring case. redis and memcached pick their backends;
    		 // any other value, or none, gives a LocalCache.
    		 if (ICache.CACHE_BACKEND_REDIS.equalsIgnoreCase(props.getProperty("cache.backend"))) {
 			    cache = new RedisCache(props);
 			} else if (ICache.CACHE_BACKEND_MEMCACHED.equalsIgnoreCase(props.getProperty("cache.backend"))) {
 			    cache = new MemcachedCache(props);
 			} else {
 			    cache = new LocalCache (props);
 			}
    		 caches.put(props.hashCode(), cache);
    		 return cache;
    	 }
    }
    
    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<ICache> getCaches() {
    	return caches.values();
    }
    
    public void destroy(){
    	for(ICache cache:caches.values()){
    		try {
				// A failure in one backend is logged and the loop goes on with the rest; the map
				// is not cleared.
				cache.destroy();
			} catch (Exception e) {
				logger.error("Can't destroy cache instance of {}", cache.getClass().getName(), e);
			}
    	}
    	
    }
}
