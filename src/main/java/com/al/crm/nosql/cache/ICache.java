package com.al.crm.nosql.cache;

import java.util.Collection;
import java.util.List;

/**
 * Cache接口是所有缓存实现的规范
 * 
 */
public interface ICache {
    /**
     * File read by CacheFactory.getCache() when no other file is named.
     */
    public static final String DEFAULT_PROPERTIES_FILE_NAME = "cachePlatform.properties";

    public static final String DEFAULT_CACHE_BACKEND = "memcached";

    /**
     * CacheFactory compares these backend names ignoring case.
     */
    public static final String CACHE_BACKEND_REDIS = "redis";

    public static final String CACHE_BACKEND_MEMCACHED = "memcached";

    <T> T get(String dir, Class<T> type);

    /**
     * 从缓存服务平台取数据
     * 
     * @param dir
     * @param key
     * @return
     */
    <T> T get(String dir, String key, Class<T> type);

    /**
     * Overloads without dir take a key that already includes its directory. The dir overloads take
     * the directory and key separately.
     */
    Object get(String key);
    
    byte[] get(byte[] key);

    Object get(String dir, String key);

    /**
     * 从缓存服务平台取未被正确解析的原始对象。当用于list对象的取数据时，可使用本方法。
     * 
     * @param key
     * @return
     */
    Object getRawData(String key);

    /**
     * 根据目录和子key从缓存服务平台取未被正确解析的原始对象。当用于list对象的取数据时，可使用本方法。
     * key是目录:子key的格式。
     * 
     * @param dir
     * @param key
     * @return
     */
    Object getRawData(String dir, String key);

    /**
     * 默认最大size=1，调用此方法后逐渐淘汰
     * 
     * @param key 包括目录
     * @param value
     * @param expireTime
     *            单位：秒
     * @param maxSize 最大容量，以M为单位
     */
    void put(String key, Object value, int expireTime, int maxSize);

    /**
     * 默认最大size=1，调用此方法后逐渐淘汰
     * 
     * @param dir
     * @param key 包括到目录的key
     * @param value
     * @param expireTime
     *            单位：秒
     * @param maxSize 最大容量，以M为单位
     */
    void put(String dir, String key, Object value, int expireTime, int maxSize);

    void put(String key, Object value);

    void put(String dir, String key, Object value);

    /*
     * 默认最大size=1 expireTime时间之外逐渐淘汰
     * 
     * @param expireTime 单位：秒
     */
    void put(String key, Object value, int expireTime);

    /*
     * @param expireTime 单位：秒
     */
    void put(String dir, String key, Object value, int expireTime);

    /**
     * AbstractCacheForApp.removeObject returns this result, or null when the call throws.
     */
    boolean remove(String key);

    boolean remove(String dir, String key);
    
    // 删除所有数据
    void removeAll();
    
    
    void setExpireTime(String key, int expireTime);

    void setExpireTime(String dir, String key, int expireTime);

    // 单位：秒
    int getExpireTime(String key);

    // 单位：秒
    int getExpireTime(String dir, String key);

    /**
     * @param key 包括child key
     */
    long incr(String key);

    /**
     * @param key
     *            包括child key
     */
    long incr(String dir, String key);

    long incr(String key, long delta);

    /**
     * AbstractCacheForApp sends batched hit counts through this overload. The delta is 200 or
     * more, or whatever is pending at an idle flush.
     */
    long incr(String dir, String key, long delta);

    long decr(String key);

    long decr(String dir, String key);

    long decr(String key, long delta);

    long decr(String dir, String key, long delta);

    int getMaxKeyLen();

    /**
     * 找到dir中满足前缀的key列表
     * 
     * @param dir
     * @param prefix
     * @param recursive
     *            是否递归将子目录查找
     */
    List<String> listKeys(String dir, List<String> keys, String prefix, boolean recursive, int start, int count);

    /**
     * 找到dir中满足前缀的key列表
     * 
     * @param dir
     * @param prefix
     */
    List<String> listKeys(String dir, List<String> keys, String prefix, int start, int count);

    /**
     * 获取key的count值
     * 
     * @param key
     * @return
     */
    long getKeyCount(String dir, String key);

    /**
     * 获取key的count值
     * 
     * @param key 包括child key
     * @return
     */
    long getKeyCount(String key);

    /**
     * 删除key的count值
     * 
     * @param dir
     * @param key
     */
    void removeKeyCount(String dir, String key);

    /**
     * 删除key的count值
     * 
     * @param key 包括父key
     */
    void removeKeyCount(String key);

    /**
     * 向dir中添加一个值
     * 
     * @param dir
     * @param member
     */
    void sadd(String dir, String member);

    /**
     * 向dir中添加一列值
     * 
     * @param dir
     * @param members
     */
    void sadd(String dir, List<String> members);

    /**
     * 删除dir中的一个值
     * 
     * @param dir
     * @param member
     */
    void srem(String dir, String member);

    /**
     * 获取目录dir下的值
     * 
     * @param dir
     */
    Collection<String> getMembers(String dir);

    List<KeyCount> listTopCount(String dir, int start, int end, int count);

    /**
     * 返回Top共count个元素
     * 
     * @param dir
     * @param start 统计排序中的起始位置
     * @param reverse 是否逆序
     * @param startIndex 起始位置
     * @param count  数量
     * @return
     */
    List<KeyCount> listTopCount(String dir, int start, boolean reverse, int startIndex, int count);

    /**
     * 将keys删除
     * 
     * @param dir
     * @param keys
     *            可以没有目录的key
     */
    void batchRemove(String dir, List<String> keys);

    // 获取所有服务器地址
    String[] getServers();

    // 销毁所有的server，以便利于释放所占有的资源
    void destroy();

    /**
     * 确保相关联的服务在启动状态，确保能够访问
     * 
     * @return 是否可用
     */
    boolean isAlive(String key);

    /**
     * AbstractCacheForApp calls this before each get, put and count incr, and skips the operation
     * when it returns false.
     */
    boolean isAlive(String dir, String key);

    String getCacheBackend();
}
