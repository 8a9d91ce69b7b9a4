/*
 * Keeps cache entries in memory, in an LRUMap of up to 2000 entries, and stores objects as given
 * with no JSON encoding. Expire times and size limits are accepted but ignored. Every map access
 * takes the write lock, including reads. Counters, expire times, key listing, sets and raw data
 * access are no-ops that return 0, null or nothing, and isAlive always returns true. init is
 * empty, so no heartbeat thread is started and the server status machinery of AbstractCache stays
 * unused.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.LRUMap;

public class LocalCache extends AbstractCache implements ICache
{

    /**
     * When the map is full, adding a new key evicts the least recently used entry: the 2001st
     * distinct key pushes out the oldest unused one.
     */
    private Map cache = new LRUMap(2000);

    /**
     * Every access to cache below goes through the write lock: an LRUMap read also moves the entry
     * to the most recently used end, so reads change the map too.
     */
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    public LocalCache() throws IOException
    {
        // The base constructors still load a properties file, which may throw IOException, even
        // though nothing here reads the settings except through getProperties.
        super();
    }

    /**
     * 根据指定文件对配置信息进行加载
     * 
     * @param propFile
     *            配置文件
     */
    public LocalCache(String propFile) throws IOException
    {
        super(propFile);
    }

    /**
     * 自定义加载配置属性
     * 
     * @param props
     *            配置属性集
     */
    public LocalCache(Properties props)
    {
        super(props);
    }

    /**
     * Starts no heartbeat, so serverStatus stays empty.
     */
    protected void init(Properties props)
    {

    }

    @Override
    public Object get(String key)
    {
        readWriteLock.writeLock().lock();
        try
        {
            // Returns the stored object itself, not a decoded copy; this overload uses the key
            // with no dir prefix.
            return cache.get(key);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public Object get(String dir, String key)
    {
        readWriteLock.writeLock().lock();
        try
        {
            // Uses the same key building as the base class, so get("a", "b") and get("a/b") reach
            // the same entry.
            return cache.get(genCacheKey(dir, key));
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void put(String key, Object value)
    {
        readWriteLock.writeLock().lock();
        try
        {
            cache.put(key, value);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void put(String dir, String key, Object value)
    {
        readWriteLock.writeLock().lock();
        try
        {
            cache.put(genCacheKey(dir, key), value);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void put(String key, Object object, int expireTime, int maxSizePerObj)
    {
        readWriteLock.writeLock().lock();
        try
        {
            // expireTime and maxSizePerObj are ignored; the entry lives until it is evicted or
            // removed.
            cache.put(key, object);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void put(String dir, String key, Object object, int expireTime, int maxSizePerObj)
    {
        readWriteLock.writeLock().lock();
        try
        {
            cache.put(genCacheKey(dir, key), object);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void put(String key, Object object, int expireTime)
    {
        readWriteLock.writeLock().lock();
        try
        {
            cache.put(key, object);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void put(String dir, String key, Object object, int expireTime)
    {
        readWriteLock.writeLock().lock();
        try
        {
            cache.put(genCacheKey(dir, key), object);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    public boolean remove(String key)
    {
        readWriteLock.writeLock().lock();
        try
        {
            // Returns true whether or not the key was present.
            cache.remove(key);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
        return true;
    }

    public boolean remove(String dir, String key)
    {
        readWriteLock.writeLock().lock();
        try
        {
            cache.remove(genCacheKey(dir, key));
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
        return true;
    }

    public long decr(String key)
    {
        // Counters are not kept; every decr and incr overload returns 0 and changes nothing.
        return 0;
    }

    public long decr(String dir, String key)
    {
        return 0;
    }

    public long decr(String key, long value)
    {
        return 0;
    }

    public long decr(String dir, String key, long value)
    {
        return 0;
    }

    public void destroy()
    {
        readWriteLock.writeLock().lock();
        try
        {
            // Clears every entry, just as removeAll does; the instance can still be used
            // afterwards.
            cache.clear();
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }

    }

    @Override
    public <T> T get(String key, Class<T> clazz)
    {
        readWriteLock.writeLock().lock();
        try
        {
            // The cast is unchecked, so a type mismatch only shows up as a ClassCastException
            // where the caller assigns the result.
            return (T) cache.get(key);
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public <T> T get(String dir, String key, Class<T> clazz)
    {
        readWriteLock.writeLock().lock();
        try
        {
            return (T) cache.get(genCacheKey(dir, key));
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    public int getExpireTime(String key)
    {
        // Expire times are not tracked, so 0 is returned for any key.
        return 0;
    }

    public int getExpireTime(String dir, String key)
    {
        return 0;
    }

    public long getKeyCount(String dir, String key)
    {
        return 0;
    }

    public long getKeyCount(String key)
    {
        return 0;
    }

    public int getMaxKeyLen()
    {
        return 0;
    }

    @Override
    public Object getRawData(String key)
    {
        // Returns null even for stored keys, because this overrides the base method and does not
        // read the map.
        return null;
    }

    @Override
    public Object getRawData(String dir, String key)
    {
        return null;
    }

    @Override
    public String[] getServers()
    {
        // No servers are used, so null is returned.
        return null;
    }

    public long incr(String key)
    {
        return 0;
    }

    public long incr(String dir, String key)
    {
        return 0;
    }

    public long incr(String key, long value)
    {
        return 0;
    }

    public long incr(String dir, String key, long value)
    {
        return 0;
    }

    @Override
    public boolean isAlive(String key)
    {
        // True for any key, since no remote server is involved.
        return true;
    }

    @Override
    public boolean isAlive(String dir, String key)
    {
        return true;
    }

    @Override
    public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord,
            boolean refresh, int offset, int limit)
    {
        // Key listing is not supported here; both overloads return null.
        return null;
    }

    @Override
    public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord,
            int offset, int limit)
    {
        return null;
    }

    public List<String> listSelectIds(String dir, String table)
    {
        return null;
    }

    public List<KeyCount> listTopCount(String dir, int sortFlag, int offset, int limit)
    {
        return null;
    }

    public List<KeyCount> listTopCount(String dir, int sortFlag, boolean refresh, int offset,
            int limit)
    {
        return null;
    }

    public void removeKeyCount(String dir, String key)
    {

    }

    public void removeKeyCount(String key)
    {

    }

    public void setExpireTime(String key, int expireTime)
    {

    }

    public void setExpireTime(String dir, String key, int expireTime)
    {

    }

    @Override
    protected String getServerPort(String server)
    {
        return null;
    }

    @Override
    protected String getServerPortByKey(String key)
    {
        return null;
    }

    @Override
    protected Object getValue(Object key)
    {
        // Always null, so the inherited get(byte[]) returns null for any key.
        return null;
    }

    @Override
    protected List<String> reGetListKeys(String dir, String keyWord)
    {
        return null;
    }

    @Override
    protected void setValue(String key, Object value, int expireTime)
    {

    }

    public void sadd(String key, String member)
    {

    }

    public void sadd(String key, List<String> member)
    {

    }

    public void srem(String key, String member)
    {

    }

    public Collection<String> getMembers(String key)
    {
        return null;
    }

    public void batchRemove(String dir, List<String> keyList)
    {

    }

    public void removeAll()
    {
        readWriteLock.writeLock().lock();
        try
        {
            cache.clear();
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    public String getCacheBackend()
    {
        // Names this backend as "local".
        return "local";
    }

}
