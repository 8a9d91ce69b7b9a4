/*
 * Fronts a shared ICache backend for one application cache. Reads and removals go straight to the
 * backend under cacheObjDir. Writes either go straight there or are queued as "put" commands, and
 * hit counts for read keys are queued as "incr" commands. Worker tasks from taskPool drain the
 * shared bounded queue; each worker sums incr deltas per key and sends them in batches to the
 * count directory made from cacheObjDir and cacheCountSubDir. Subclasses supply key extraction,
 * property handling, extra work after each put and the worker task itself. getCache builds the
 * backend lazily from localProps, so setConfigLocation is expected to run before the first cache
 * access.
 */
package com.al.crm.nosql.cache;

import com.al.crm.nosql.cache.util.Utils;
import com.al.crm.nosql.cache.util.thread.AbstractInfiniteLoopTask;
import com.al.crm.nosql.cache.util.thread.DefaultTaskPool;
import com.al.crm.nosql.cache.util.thread.IInfiniteLoopTaskPool;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public abstract class AbstractCacheForApp {
    protected static Logger log = LoggerFactory.getLogger(AbstractCacheForApp.class);
    protected String id;
    protected String configLocation = ICache.DEFAULT_PROPERTIES_FILE_NAME;
    protected ICache cache;
    protected BlockingQueue<KeyValue> cacheQueue = null; // 异步缓存队列
    protected int queueSize = 10000;
    protected IInfiniteLoopTaskPool taskPool = new DefaultTaskPool(); // 异步缓存线程池
    protected String cacheObjDir = "/QRY_RES/";
    protected String cacheCountSubDir = "CNT/";
    /**
     * The flags are kept as strings and read with Boolean.parseBoolean, so only "true" in any
     * letter case turns one on; any other value, including null, counts as false.
     */
    protected String asynchronizedCache = "true";
    protected String maxAsynThreads;
    protected String minAsynThreads;
    protected String needCount = "false"; // 是否需要进行count，默认为不需要
    /**
     * Passed as the maxSize argument of every put made by putIntoCache.
     */
    protected int maxSizePerObj = 1; // 一个缓存对象分散的最大存储个数，默认为1
    protected Properties localProps = null;
    /**
     * Dotted class-and-field name read by getKeySuffixFromStaticClassAttr; null means no suffix
     * source is configured.
     */
    protected String staticClassAttrOfKeySuffix = null;

    public AbstractCacheForApp(String id) {
        this.id = id;
        cacheQueue = new LinkedBlockingQueue<KeyValue>(queueSize);
        // newAsynchronizedCacheTask is called here before the subclass constructor has run, so
        // implementations must not depend on subclass fields. The thread count is the pool's
        // default because no setter can have run yet.
        for (int i = 0; i < taskPool.getMinThreads(); i++) {
            AbstractInfiniteLoopTask asynCacheTask = newAsynchronizedCacheTask(this);
            asynCacheTask.setPool(taskPool);
            taskPool.newAndStartThread(asynCacheTask, true);
        }
        PropertyObserver ob = new CachePropertyObserver();
        // Registers an observer so that later unified-config changes are merged into localProps
        // and passed to handleProperties again.
        ObservablePropertyHolder.addObserver(ob);
        if (log.isDebugEnabled()) {
            log.debug("There are " + taskPool.getSize() + " threads in taskPool! ");
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null when isAlive is false for the key or when the lookup throws. When counting is
     * on, the hit is recorded even if the key holds no value, because only the alive check guards
     * it.
     */
    public Object getObject(final Object key) {
        ICacheKey cacheKey = extractCacheKey(key);
        Object value = null;
        try {
            if (!getCache().isAlive(cacheObjDir, cacheKey.getKey())) {
                return null;
            }
            value = getCache().get(cacheObjDir, cacheKey.getKey());
        } catch (Exception e) {
            log.error("从缓存平台根据key[" + (cacheObjDir + cacheKey.getKey()) + "]取值时发生异常!{}", e);
            return null;
        }
        if (log.isDebugEnabled()) {
            log.debug("get key[" + cacheKey + "] value[" + value + "]...");
        }
        if (Boolean.parseBoolean(needCount)) {
            asynIncr(cacheKey);
        }
        return value;
    }

    /**
     * With no queue, the backend count is raised by 1 at once, and the step is skipped when
     * isAlive is false. Otherwise an incr of 1 is queued for a worker to batch.
     */
    private void asynIncr(Object key) {
        if (getCacheQueue() == null) { // 同步模式下没有队列，直接在缓存平台计数
            String countDir = Utils.contractDir(cacheObjDir, cacheCountSubDir);
            String countKey = ((ICacheKey) key).getKey();
            try {
                if (getCache().isAlive(countDir, countKey)) {
                    getCache().incr(countDir, countKey, 1L);
                }
            } catch (Exception e) {
                log.error("对缓存平台进行计数时发生异常{}", e);
            }
            return;
        }
        putIntoQueue(new KeyValue("incr", key, 1L));
    }

    public void putObject(final Object key, final Object value) {
        ICacheKey cacheKey = extractCacheKey(key);
        if (Boolean.parseBoolean(asynchronizedCache)) {
            putIntoQueue(new KeyValue("put", cacheKey, value));
        } else {
            putIntoCache(cacheKey, value);
        }
    }

    // 在缓存服务平台中设置缓存，包括放置统计属性值等
    protected void putIntoCache(Object key, Object value) {
        ICacheKey cacheKey = (ICacheKey) key;
        if (log.isDebugEnabled()) {
            log.debug("put key[" + cacheKey + "] to cache...");
        }
        ICache cache = null;
        try {
            cache = this.getCache();
            // Expire time -1 and maxSizePerObj are passed through. When isAlive is false the write
            // is skipped but putOtherIntoCache still runs; only an exception returns before it.
            if (cache.isAlive(cacheObjDir, cacheKey.getKey())) {
                cache.put(cacheObjDir, cacheKey.getKey(), value, -1, maxSizePerObj);
            } else {
                log.warn("Cache Server is not alive when put data!!!");
            }
        } catch (Exception e) {
            log.error("将数据放入缓存时出错，{}", e);
            return;
        }
        putOtherIntoCache(cacheKey, cache);
    }

    protected abstract void putOtherIntoCache(ICacheKey cacheKey, ICache cache);

    /**
     * offer does not block. When the queue is full the command is not queued and is lost. One more
     * worker is then started with false instead of the true used for the minimum workers, and it
     * is an AsynchronizedCacheTask built directly, not through newAsynchronizedCacheTask.
     */
    protected void putIntoQueue(KeyValue kv) {
        if (kv == null) {
            return;
        }
        boolean succuess = getCacheQueue().offer(kv);
        if (!succuess) {
            log.warn("无法将数据放入异步缓存队列，队列可能已满!  kv.getCmd()={}", kv.getCmd());
            AsynchronizedCacheTask asynCacheTask = new AsynchronizedCacheTask(this);
            asynCacheTask.setPool(taskPool);
            taskPool.newAndStartThread(asynCacheTask, false);
            if (log.isDebugEnabled()) {
                log.debug("!There are " + taskPool.getSize() + " threads in taskPool! ");
            }
        }
    }

    protected abstract ICacheKey extractCacheKey(Object key);

    /**
     * ICache.remove returns a boolean, so the result is a Boolean, or null when the removal
     * throws.
     */
    public Object removeObject(Object key) {
        ICacheKey cacheKey = extractCacheKey(key);
        Object obj = null;
        try {
            obj = getCache().remove(cacheObjDir, cacheKey.getKey());
        } catch (Exception e) {
            log.error("删除缓存数据时出错：", e);
        }
        return obj;
    }

    /**
     * 读入配置文件路径，获取配置属性
     */
    public void setConfigLocation(String configLocation) throws IOException {
        this.configLocation = configLocation;
        // The file is loaded relative to this class and overlaid with unified-config values. It is
        // kept in localProps for getCache and the property observer, then handed to the subclass.
        // A backend already held in cache is not rebuilt from the new file.
        localProps = Utils.getProperties(this.getClass(), configLocation);
        Utils.overrideFromUniConfig(localProps);

        handleProperties(localProps);
    }
    
    protected abstract void handleProperties(Properties props) ;

    public String getConfigLocation() {
        return configLocation;
    }
    
    public ICache getCache() throws IOException {
        // The backend is created once and reused. CacheFactory hands back its stored instance for
        // properties with the same hash code, so apps with equal settings share one backend.
        if (cache == null) {
            cache = CacheFactory.getInstance().getCache(localProps);
        }
        return cache;
    }

    public void setCacheObjDir(String cacheObjDir) {
        this.cacheObjDir = Utils.checkAndRebuildTopDir(cacheObjDir);
    }

    public String getCacheObjDir() {
        // Only null becomes an empty string; values set through the setter have passed through
        // Utils.checkAndRebuildTopDir.
        if (cacheObjDir == null) {
            return "";
        }
        return cacheObjDir;
    }

    public void setAsynchronizedCache(String asynchronizedCache) {
        this.asynchronizedCache = asynchronizedCache;
        // Workers hold their own reference to the old queue, so they are stopped here, and
        // switching back on makes a new queue and taskPool.getMinThreads() new workers.
        if (!Boolean.parseBoolean(asynchronizedCache)) { // 如果设置为同步放置缓存，则删除已有的队列和线程
            cacheQueue = null;
            taskPool.stopAllThreads();
        } else if (cacheQueue == null) {
            // The new queue takes the current queueSize, so a size set while synchronous applies
            // here. The workers started below capture this queue in their constructors.
            cacheQueue = new LinkedBlockingQueue<KeyValue>(queueSize);
            for (int i = 0; i < taskPool.getMinThreads(); i++) {
                AbstractInfiniteLoopTask asynCacheTask = newAsynchronizedCacheTask(this);
                asynCacheTask.setPool(taskPool);
                taskPool.newAndStartThread(asynCacheTask, true);
            }
        }
    }

    public String isAsynchronizedCache() {
        return asynchronizedCache;
    }

    /**
     * Only queues created afterwards use this capacity; the queue made in the constructor keeps
     * the size it was built with.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }
    
    public int getQueueSize() {
        return queueSize;
    }

    protected BlockingQueue<KeyValue> getCacheQueue() {
        return cacheQueue;
    }

    public String getNeedCount() {
        return needCount;
    }

    public void setNeedCount(String needCount) {
        this.needCount = needCount;
    }

    public int getMaxSizePerObj() {
        return maxSizePerObj;
    }

    public void setMaxSizePerObj(int maxSizePerObj) {
        this.maxSizePerObj = maxSizePerObj;
    }

    public void setMaxAsynThreads(String maxAsynThreads) {
        this.maxAsynThreads = maxAsynThreads;
        // A value that is not an integer is logged and leaves the pool's maximum unchanged, while
        // the field still stores the given string.
        try {
            taskPool.setMaxThreads(Integer.parseInt(this.maxAsynThreads));
        } catch (Exception e) {
            log.error("传入的maxAsynThreads属性不正确。将使用默认值！", e);
        }
    }

    public void setMinAsynThreads(String minAsynThreads) {
        this.minAsynThreads = minAsynThreads;
        try {

            // Only an increase starts threads, and only while there is a queue to read. Lowering
            // the minimum just records the new value.
            if (getCacheQueue() != null && taskPool.getMinThreads() < Integer.parseInt(this.minAsynThreads)) { // 如果从小变大，就新增相应个数的线程
                // Example: with a pool minimum of 2, a minAsynThreads of "5" starts workers for i
                // = 2, 3 and 4, three in all, before the minimum is raised to 5. A non-numeric
                // value throws in the condition or at setMinThreads, so the pool does not change.
                for (int i = taskPool.getMinThreads(); i < Integer.parseInt(this.minAsynThreads); i++) {
                    AbstractInfiniteLoopTask asynCacheTask = newAsynchronizedCacheTask(this);
                    asynCacheTask.setPool(taskPool);
                    taskPool.newAndStartThread(asynCacheTask, true);
                }
            }

            taskPool.setMinThreads(Integer.parseInt(this.minAsynThreads));
        } catch (Exception e) {
            log.error("传入的minAsynThreads属性不正确。将使用默认值！", e);
        }
    }

    /**
     * Builds the worker tasks started by the constructor, setAsynchronizedCache and
     * setMinAsynThreads; each result is given taskPool and started with true.
     */
    protected abstract AbstractInfiniteLoopTask newAsynchronizedCacheTask(AbstractCacheForApp abstractCacheForApp);

    public String getMinAsynThreads() {
        return minAsynThreads;
    }

    public void setCacheCountSubDir(String cacheCountSubDir) {
        this.cacheCountSubDir = Utils.checkAndRebuildSubDir(cacheCountSubDir);
    }

    public String getCacheCountSubDir() {
        return cacheCountSubDir;
    }

    public String getStaticClassAttrOfKeySuffix() {
        return staticClassAttrOfKeySuffix;
    }
    
    public void setStaticClassAttrOfKeySuffix(String staticClassAttrOfKeySuffix) {
        this.staticClassAttrOfKeySuffix = staticClassAttrOfKeySuffix;
    }

    /**
     * 异步放入缓存
     */
    protected class AsynchronizedCacheTask extends AbstractInfiniteLoopTask {

        private BlockingQueue<KeyValue> cacheQueue;
        private AbstractCacheForApp cacheForApp;
        /**
         * Pending incr totals by key string, private to this task, so hits on one key can be
         * spread over several workers' maps until each worker sends its share.
         */
        private Map<String, Long> localKeyCount;
        /**
         * Time of the last status log, used to log at most about once every 2000 ms.
         */
        private AtomicLong lastTime;

        public AsynchronizedCacheTask(AbstractCacheForApp cacheForApp) {
            this.localKeyCount = new HashMap<String, Long>();
            this.lastTime = new AtomicLong(0);

            this.cacheForApp = cacheForApp;
            this.cacheQueue = cacheForApp.getCacheQueue();
        }

        /**
         * Sends every pending count. Counts for keys whose alive check fails are cleared along
         * with the rest. Each count is removed as it is sent, so a failure keeps only the unsent
         * ones for the next flush.
         */
        private void putAllKeyCountToCacheServer() {
            if (localKeyCount.size() == 0) {
                return;
            }
            try {
                // Iterates over a copy of the key set because entries are removed inside the loop;
                // removing through the live key set view would break the iteration.
                for (String key : new ArrayList<String>(localKeyCount.keySet())) {
                    if (cacheForApp.getCache().isAlive(Utils.contractDir(cacheObjDir, cacheCountSubDir), key)) {
                        cacheForApp.getCache().incr(Utils.contractDir(cacheObjDir, cacheCountSubDir), key, localKeyCount.get(key));
                    } else {
                        log.warn("Cache Server is not alive!!!");
                    }
                    localKeyCount.remove(key);
                }
            } catch (Exception e) {
                log.error("对缓存平台进行计数时发生异常{}", e);
            }
        }

        @Override
        public boolean execute() {
            if (cacheQueue == null) {
                log.error("in AsynchronizedCacheTask: cacheQueue is null!!!");
                return false;
            }
            if (System.currentTimeMillis() - lastTime.longValue() > 2000) {
                log.debug("in AsynchronizedCacheThread: pool size:" 
                    + pool.getSize()
                    + ", Thread" + Thread.currentThread().getId()
                    + ".....queue size :" + cacheQueue.size());
                lastTime.getAndSet(System.currentTimeMillis());
            }
            try {
                KeyValue keyValue = cacheQueue.poll(2000, TimeUnit.MILLISECONDS);
                if (keyValue == null) {// 队列中暂无数据，将本地累计的count提交到缓存平台
                    putAllKeyCountToCacheServer();
                    return false;
                }
                if (log.isDebugEnabled()) {
                    log.debug("get KeyValue from queue, cmd=" + keyValue.getCmd());
                }

                if ("put".equals(keyValue.getCmd())) {
                    // The put runs synchronously on this worker thread, by the same path as
                    // synchronous mode.
                    cacheForApp.putIntoCache(keyValue.getKey(), keyValue.getValue());
                } else if ("incr".equals(keyValue.getCmd())) {
                    try {
                        ICacheKey cacheKey = (ICacheKey) keyValue.getKey();
                        Long keyCount = localKeyCount.get(cacheKey.getKey());
                        if (keyCount != null) {
                            keyCount += (Long) keyValue.getValue();// 不考虑极限状态
                        } else {
                            keyCount = (Long) keyValue.getValue();
                        }

                        localKeyCount.put(cacheKey.getKey(), keyCount);
                        // Example: 200 queued incr commands of 1 for one key raise keyCount to
                        // 200, send a single incr of 200, then drop the entry. If isAlive is false
                        // the total stays, so the next hit tries again with 201. Smaller totals
                        // wait for an idle poll to flush them.
                        if (keyCount >= 200) { // 积累达到200次对缓存平台进行一次统计
                            if (cacheForApp.getCache().isAlive(Utils.contractDir(cacheObjDir, cacheCountSubDir), cacheKey.getKey())) {
                                cacheForApp.getCache().incr(Utils.contractDir(cacheObjDir, cacheCountSubDir), cacheKey.getKey(), keyCount);
                                localKeyCount.remove(cacheKey.getKey());
                            } else {
                                log.warn("Cache Server is not alive!!!");
                            }
                        }
                    } catch (Exception e) {
                        // If incr throws, the removal is skipped and the accumulated total stays
                        // in localKeyCount for a later attempt.
                        log.error("对缓存平台进行计数时发生异常{}", e);
                    }
                }
            } catch (InterruptedException e) {
                log.warn("从异步缓存队列取数据时发生InterruptedException");
            }
            return true;
        }
    }

    protected class CachePropertyObserver implements PropertyObserver {

        /**
         * Merges the changed properties into localProps and reruns handleProperties; the backend
         * already held in cache is not recreated.
         */
        public void handleProperty(Properties props) {
            Utils.overrideFromUniConfig(props, localProps);
            handleProperties(localProps);
        }
    }

    /**
     * True when a static ThreadLocal field for key suffixes has been configured.
     */
    protected boolean existsKeySuffix() {
        return staticClassAttrOfKeySuffix != null;
    }

    /**
     * Returns null when nothing is configured. An unknown class becomes an
     * IllegalArgumentException that names the configured value.
     */
    protected String getKeySuffixFromStaticClassAttr() {
        if (staticClassAttrOfKeySuffix != null) {
            try {
                return getKeySuffixFromStaticClassAttr(staticClassAttrOfKeySuffix);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(staticClassAttrOfKeySuffix + " is invalid!!!");
            }
        }
        return null;
    }

    protected String getKeySuffixFromStaticClassAttr(String staticClassAttr) throws ClassNotFoundException {

        // Splits at the last dot: "a.b.Holder.SUFFIX" gives class "a.b.Holder" and field "SUFFIX".
        // A value without a dot is rejected.
        int lastIndex = staticClassAttr.lastIndexOf('.');

        if (lastIndex < 0) {
            throw new IllegalArgumentException(staticClassAttr + " is invalid static Class Attr!!");
        }

        String staticClass = staticClassAttr.substring(0, lastIndex);
        String attrName = staticClassAttr.substring(lastIndex + 1);
        return getKeySuffixFromStaticClassAttr(staticClass, attrName);
    }

    protected String getKeySuffixFromStaticClassAttr(String staticClass, String attrName) throws ClassNotFoundException {

        // The field is read with a null target, so it must be static, and its value must be a
        // ThreadLocal. The result is the calling thread's value as a string, or the text "null"
        // with a warning when that thread has no value set.
        Field field = ReflectionUtils.findField(Class.forName(staticClass), attrName);

        ReflectionUtils.makeAccessible(field);
        ThreadLocal tlocal = (ThreadLocal) ReflectionUtils.getField(field, null);

        Object keySuffix = tlocal.get();
        if (null == keySuffix) {
            log.warn("The value of {}.{} is null!!!", staticClass, attrName);
            keySuffix = "null";
        }
        return keySuffix.toString();
    }
}
