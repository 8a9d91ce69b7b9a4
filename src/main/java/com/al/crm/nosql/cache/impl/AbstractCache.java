/*
 * Defines the shared client logic of a key-value cache. Subclasses supply storage (setValue,
 * getValue), key listing and the mapping from keys to servers; this class builds keys, encodes
 * values and tracks which servers are alive. put stores basic-type and byte[] values as they are,
 * and wraps any other object in a CacheObject that is written as JSON text, which the get methods
 * turn back into objects. listKeys caches each key list under a derived key. A
 * CacheConnStatusMgrThread heartbeat refreshes serverStatus, and isAlive reads it through the
 * server port that a key maps to.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheException;
import com.al.crm.nosql.cache.CacheObject;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCache
{

    private static Logger log = LoggerFactory.getLogger(AbstractCache.class);

    /**
     * 为查询关键字列表的结果集设置KEY时的前缀
     */
    private static final String KEY_FOR_LIST_KEY_PREFIX = "LIST_KEY";

    /**
     * 读取memcached配置文件或memcached服务配置参数的信息文件
     */
    private Properties properties = null;

    /**
     * 保存了每个缓存服务器的状态：true/false
     */
    protected Map<String, Boolean> serverStatus = new ConcurrentHashMap<String, Boolean>();

    /**
     * Set by startConnStatusMgrThread; stopConnStatusMgrThread uses it directly, so the thread
     * must have been started before it is stopped.
     */
    protected CacheConnStatusMgrThread connStatusMgrThread;

    /**
     * 默认采用cachePlatform.properties进行初始化配置
     * @throws IOException 
     */
    public AbstractCache() throws IOException
    {

        this(ICache.DEFAULT_PROPERTIES_FILE_NAME);

    }

    /**
     * 根据指定文件对配置信息进行加载
     * @param propFile 配置文件，为空时采用cachePlatform.properties
     * @throws IOException 
     */
    public AbstractCache(String propFile) throws IOException
    {
        if (propFile != null)
        {
            // Only a null propFile falls back to the default file name; any other string is passed
            // to Utils.getProperties as it is.
            this.properties = Utils.getProperties(this.getClass(), propFile);
        }
        else
        {
            this.properties = Utils.getProperties(this.getClass(), ICache.DEFAULT_PROPERTIES_FILE_NAME);
        }
        // properties must be set before init runs, because the CacheConnStatusMgrThread
        // constructor reads it. init runs inside this constructor, before the subclass's own field
        // initializers have run.
        init(this.properties);
    }

    /**
     * 自定义加载配置属性
     * 
     * @param props 配置属性集
     */
    public AbstractCache(Properties props)
    {
        this.properties = props;
        // Stored before init for the same reason as in the file-based constructor.
        init(props);
    }

    protected abstract void init(Properties props);

    /*
     * 设置key所对应的值，非基本类型的对象转换为json字符串后存储
     */
    public void put(String dir, String key, Object object, int expireTime, int maxSizePerObj)
    {
        if (object == null)
        {
            // A null object stores nothing, so any value already under the key stays in place.
            return;
        }
        Object value = null;
        if (Utils.isBasicType(object.getClass())
                || object instanceof byte[])//java基本类型
        {
            value = object;
        }
        else
        {
            try
            {
                value = buildCacheObject(object);//将java实体对象转换为json字符串
                // maxSizePerObj is in megabytes, and a value of 0 or less turns the check off. For
                // example, 2 gives a limit of 2*1024*1024 = 2097152 bytes, so JSON text of 3000000
                // bytes is logged and skipped. getBytes counts bytes in the platform default
                // charset.
                if (maxSizePerObj > 0
                        && ((String) value).getBytes().length > maxSizePerObj * 1024 * 1024)
                {
                    log.warn("The length {} of obj_to_cache > {} M",
                            ((String) value).getBytes().length, maxSizePerObj);
                    return;
                }
            }
            catch (IOException e)
            {
                throw new CacheException(e);
            }
        }
        // The expire time is handed to the subclass unchanged; the shorter overloads pass -1.
        setValue(genCacheKey(dir, key), value, expireTime);
        value = null;
    }

    /**
     * 将对象转换为CacheObject对象，主要是为了记录对象的类名
     */
    @SuppressWarnings("rawtypes")
    protected String buildCacheObject(Object object) throws IOException
    {
        CacheObject co = new CacheObject();
        co.setObj(object);
        // For a collection, only the class of the first element is recorded. A list of Strings
        // records "java.lang.String", and an empty collection records "null".
        if (object instanceof Collection)
        {
            Collection col = (Collection) object;
            if (col.size() > 0)
            {
                co.setClz(col.iterator().next().getClass().getName());
            }
            else
            {
                co.setClz("null");
            }
        }
        else
        {
            co.setClz(object.getClass().getName());
        }
        // The JSON text of the wrapper, holding both the object and its class name, is what gets
        // stored.
        return Utils.getJsonConverter().toJson(co);
    }

    public void put(String key, Object object, int expireTime, int maxSizePerObj)
    {
        // A null dir makes genCacheKey use the key without a prefix.
        put(null, key, object, expireTime, maxSizePerObj);
    }

    public void put(String dir, String key, Object object, int expireTime)
    {
        put(dir, key, object, expireTime, -1);
    }

    public void put(String key, Object object, int expireTime)
    {
        put(key, object, expireTime, -1);
    }

    public void put(String key, Object object)
    {
        // Passes -1 for both the expire time and the size limit, so no size check is made.
        put(key, object, -1, -1);
    }

    public void put(String dir, String key, Object object)
    {
        put(dir, key, object, -1, -1);
    }

    public <T> T get(String dir, String key, Class<T> clazz)
    {
        Object value = getValue(genCacheKey(dir, key));
        if (value == null)
        {
            return null;
        }

        else
        {
            try
            {
                // The stored value must be a String; values that put stored without JSON, such as
                // numbers or byte[], are not.
                return Utils.getObjFromStr((String) value, clazz);
            }
            catch (IOException e)
            {
                throw new CacheException(e);
            }
        }
    }

    public <T> T get(String key, Class<T> clazz)
    {
        return get(null, key, clazz);
    }

    /*
     * 根据key值从缓存中取出对应的值
     */
    public Object get(String dir, String key)
    {
        Object value = getValue(genCacheKey(dir, key));
        if (value == null)
        {
            return null;
        }
        if (log.isDebugEnabled())
        {
            log.debug("get key[" + key + "]  value[" + value + "]...");
        }
        try
        {
            // Only the text of a CacheObject is decoded. Other Strings, including plain strings
            // that look like JSON, and byte[] values are returned unchanged.
            if ((value instanceof String) && Utils.isPossibleJSON((String) value))
            {
                // Both checked decode failures are rethrown as the unchecked CacheException.
                return Utils.getObjFromJson((String) value);
            }
            return value;
        }
        catch (IOException e)
        {
            throw new CacheException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new CacheException(e);
        }
    }

    public Object get(String key)
    {
        return get(null, key);
    }

    public byte[] get(byte[] key)
    {
        // The byte[] key goes to getValue with no dir prefix, and the result is cast to byte[].
        return (byte[]) getValue(key);
    }

    public Object getRawData(String dir, String key)
    {
        // Returns exactly what the subclass stored, with no JSON decoding.
        Object value = getValue(genCacheKey(dir, key));
        if (log.isDebugEnabled())
        {
            log.debug("get key[" + key + "]  value[" + value + "]...");
        }
        return value;
    }

    public Object getRawData(String key)
    {
        return getRawData(null, key);
    }

    /**
     * 获取配置文件或服务器参数信息
     */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * 生成cache中的key
     * @param dir
     * @param key
     * @return
     */
    public static String genCacheKey(String dir, String key)
    {//目录不以/结尾则添加/
        // Examples: ("users", "42") gives "users/42", ("users/", "42") also gives "users/42", and
        // (null, "42") gives "42".
        String _dir = dir;
        if (_dir == null)
        {
            _dir = "";
        }
        else if (!_dir.endsWith("/"))
        {
            _dir += "/";
        }
        return _dir + key;
    }

    /**
     * 根据目录和keyword列出相应的键，如果refresh参数为false，则首先从缓存中取数据，缓存中没有则调用reGetListKeys()获取数据
     * 
     * @param dir
     *            指定的缓存目录
     * @param keyWord
     *            根据什么列出key的列表，参数可以为空
     * @param refresh
     *            是否强制刷新缓存获取key的列表
     * @param offset
     *            记录的偏移
     * @param limit
     *            记录的长度
     * @return key的列表的结果
     */
    public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord,
            boolean refresh, int offset, int limit)
    {
        // Gives dir a trailing "/" so that it matches the form genCacheKey produces; a null dir is
        // left as null.
        if (dir != null && !dir.equals("") && !dir.endsWith("/"))
        {
            dir += "/";
        }
        StringBuffer sbKeyForListKey = new StringBuffer();//列表key，用于在缓存中存储key列表
        sbKeyForListKey.append(KEY_FOR_LIST_KEY_PREFIX);
        sbKeyForListKey.append("_");//注意加下划线的位置
        sbKeyForListKey.append(dir);
        sbKeyForListKey.append("_");//注意加下划线的位置
        // The list key is "LIST_KEY_" + dir + "_" + keyWord. For example, dir "users/" and keyWord
        // "a" give "LIST_KEY_users/_a", and a null keyWord is appended as "null".
        sbKeyForListKey.append(keyWord);

        String keyForListKey = sbKeyForListKey.toString();
        List<String> list = null;
        if (refresh)
        {
            // With refresh set, the subclass is always asked again and any cached list is
            // overwritten.
            list = reGetListKeys(dir, keyWord);
            // Null or empty results are not cached, so the next call asks the subclass again.
            if (list != null && list.size() > 0)
            {
                // 30 * 60 = 1800 is the expire time passed for the cached list.
                put(keyForListKey, list, 30 * 60);
            }
        }
        else
        {
            // The list was stored as CacheObject JSON by put, so get(key) decodes it back into a
            // list.
            list = (List<String>) get(keyForListKey);

            if (list == null)
            {
                list = reGetListKeys(dir, keyWord);
                if (list != null && list.size() > 0)
                {
                    put(keyForListKey, list, 30 * 60);
                }
            }
        }
        // Keys lose their dir prefix only when there are exclusions; otherwise they are returned
        // as the subclass gave them.
        list = clearKeyInSubDirs(dir, list, excludeSubDirs);

        // Applies the offset and limit paging to the filtered list.
        return Utils.getSubList(list, offset, limit);
    }

    private List<String> trimKeyPreFixInKeyCount(List<String> keyList, String dir)
    {
        List<String> retList = new LinkedList<String>();
        for (String key : keyList)
        {
            // Cuts dir.length() leading characters from each key, so every key must start with
            // dir.
            retList.add(key.substring(dir.length()));
        }
        return retList;
    }

    public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord,
            int offset, int limit)
    {
        return listKeys(dir, excludeSubDirs, keyWord, false, offset, limit);
    }

    protected boolean isKeyInSubDir(String key, List<String> excludeSubDirs)
    {
        if (excludeSubDirs == null)
        {
            return false;
        }
        for (String dir : excludeSubDirs)
        {
            // Each excluded dir is matched with a trailing "/". With excludeSubDirs ["orders"],
            // "orders/1" matches but "ordersX" does not.
            if (key.startsWith(dir.endsWith("/") ? dir : dir + "/"))//下级目录
            {
                return true;
            }
        }
        return false;
    }

    protected List<String> clearKeyInSubDirs(String dir, List<String> keys,
            List<String> excludeSubDirs)
    {
        List<String> keyList = new LinkedList<String>();
        if (excludeSubDirs == null || excludeSubDirs.size() == 0)
        {
            // With no exclusions, the input list itself is returned, not a copy.
            return keys;
        }
        for (String key : keys)
        {
            // This removes dir.length() characters, so every key is expected to begin with dir. A
            // null dir lists keys from the top, and they are kept whole.
            String keyNoFirstDir = dir == null ? key : key.substring(dir.length());
            if (!isKeyInSubDir(keyNoFirstDir, excludeSubDirs))//过滤下级目录
            {
                keyList.add(keyNoFirstDir);
            }
        }
        return keyList;
    }

    public boolean isAlive(String dir, String key)
    {
        String serverPort = getServerPortByKey(genCacheKey(dir, key));
        if (serverPort == null)
        {
            // A key with no known server, or a server with no recorded status, counts as not
            // alive.
            return false;
        }
        Boolean isAlive = serverStatus.get(serverPort);
        if (isAlive != null)
        {
            return isAlive.booleanValue();
        }
        return false;
    }

    public boolean isAlive(String key)
    {
        return isAlive(null, key);
    }

    /**
     * Records each server's status once, so that isAlive answers from the start, then starts the
     * heartbeat as a daemon thread. Subclasses call it at the end of init.
     */
    protected void startConnStatusMgrThread(CacheConnStatusMgrThread thread)
    {
        // getServers must return a non-null array. These first checks run on the calling thread,
        // before the heartbeat starts.
        for (String server : getServers())
        {
            serverStatus.put(getServerPort(server), thread.isServerAlive(server));
        }
        connStatusMgrThread = thread;
        // A daemon thread does not keep the JVM running on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the heartbeat; its handleBeforeQuit runs as the thread ends.
     */
    protected void stopConnStatusMgrThread()
    {
        connStatusMgrThread.setStoped(true);
        // The interrupt wakes the thread at once if it is in sleep, whose catch then leaves the
        // loop.
        connStatusMgrThread.interrupt();
    }

    protected abstract void setValue(String key, Object value, int expireTime);

    /**
     * Takes Object so that both String keys and the byte[] keys of get(byte[]) reach it.
     */
    protected abstract Object getValue(Object key);

    protected abstract List<String> reGetListKeys(String dir, String keyWord);

    protected abstract String[] getServers();

    protected abstract String getServerPort(String server);

    protected abstract String getServerPortByKey(String key);

    /*
     **********************************************工作线程内部类***************************************************************
     */

    /**
     * Cache连接状态更新线程
     */
    protected abstract class CacheConnStatusMgrThread extends Thread
    {
        /**
         * volatile so that a setStoped call from another thread is seen by the run loop.
         */
        private volatile boolean stoped;

        /**
         * 心跳数据刷新的时间间隔（秒），默认为3秒
         */
        private int heartBeatInterval = 3;

        /**
         * Cache服务器地址列表
         */
        private String[] servers;

        public CacheConnStatusMgrThread(AbstractCache cacheClient, String[] servers)
        {
            this.servers = servers;
            // Reads the properties of the enclosing cache, so those must already be loaded.
            String heartBeatIntv = properties.getProperty("cache.heartBeatInterval");
            if (heartBeatIntv != null)
            {
                try
                {
                    heartBeatInterval = Integer.parseInt(heartBeatIntv);
                }
                catch (Exception e)
                {
                    // An unparsable value, such as "abc", is logged and the interval stays at 3
                    // seconds.
                    log.error("Property of cache.heartBeatInterval =" + heartBeatIntv
                            + ",  is invalid!!!");
                }
            }
        }

        public boolean isStoped()
        {
            return stoped;
        }

        public void setStoped(boolean stoped)
        {
            this.stoped = stoped;
        }

        public void run()
        {
            long currTime = System.currentTimeMillis();
            while (!isInterrupted() && !stoped)
            {
                // Logs the status map at debug level, at most about once every 5 seconds.
                if (System.currentTimeMillis() - currTime > 5000)
                {
                    log.debug("serverStatus:" + serverStatus);
                    currTime = System.currentTimeMillis();
                }
                //执行状态监测
                for (String server : servers)
                {
                    //记录各缓存服务器的存活状态
                    serverStatus.put(getServerPort(server), isServerAlive(server));
                }
                //休眠
                try
                {
                    // The interval is in seconds, so 3 sleeps for 3000 ms between rounds.
                    sleep(heartBeatInterval * 1000);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
            // Runs once when the loop ends, by setStoped or by an interrupt.
            handleBeforeQuit();
        }

        /**
         * 检测缓存服务端状态
         * 
         * @param server 服务端
         * @return true=正常，false=异常
         */
        protected abstract boolean isServerAlive(String server);

        /**
         * 线程中断时处理
         */
        protected abstract void handleBeforeQuit();
    }

}
