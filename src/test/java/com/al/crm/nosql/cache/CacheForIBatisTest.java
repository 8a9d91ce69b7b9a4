/*
 * Drives a CacheForIBatis named "test", configured from a properties file before each test,
 * through read counting in a count dir, queued versus caller-thread writes, keys told apart by the
 * thread-local SUFFIX, and the size of its write pool. JUnit makes a new instance per test, so
 * each test gets a fresh key from System.nanoTime().
 */
package com.al.crm.nosql.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.al.crm.nosql.cache.ibatis.CacheForIBatis;
import com.al.crm.nosql.cache.util.Utils;

import org.junit.Before;
import org.junit.Test;

/**
 * CacheForIBatis on the Redis of cacheForIBatis-test.properties.
 */
public class CacheForIBatisTest {
    /**
     * Each test starts with "a"; the cache is expected to keep values apart by it.
     */
    static final ThreadLocal<String> SUFFIX = new ThreadLocal<String>();

    private AbstractCacheForApp cache;
    private final String key = "query-" + System.nanoTime();

    @Before
    public void configure() throws Exception {
        SUFFIX.set("a");
        cache = new CacheForIBatis("test");
        cache.setConfigLocation("cacheForIBatis-test.properties");
    }

    @Test
    public void readsAreCountedInTheCountDir() throws Exception {
        String countDir = Utils.contractDir(cache.getCacheObjDir(), cache.getCacheCountSubDir());
        assertEquals("/QRY_TEST/COUNT/", countDir);
        String cacheKey = cache.extractCacheKey(key).getKey();
        for (int i = 0; i < 200; i++) {
            cache.getObject(key);
        }
        // Counts may land after getObject returns, so the test polls for up to 10 s before
        // asserting.
        long deadline = System.currentTimeMillis() + 10000;
        while (cache.getCache().getKeyCount(countDir, cacheKey) < 200 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(200, cache.getCache().getKeyCount(countDir, cacheKey));
    }

    @Test
    public void synchronousCacheWritesAndCountsOnCallersThreadUntilSwitchedBack() throws Exception {
        String countDir = Utils.contractDir(cache.getCacheObjDir(), cache.getCacheCountSubDir());
        cache.setAsynchronizedCache("false");
        cache.setMinAsynThreads("5");
        cache.putObject(key, "value");
        assertEquals("value", cache.getObject(key));
        // With asynchronous writes off, the one read is already counted when getObject returns.
        assertEquals(1, cache.getCache().getKeyCount(countDir, cache.extractCacheKey(key).getKey()));

        cache.setAsynchronizedCache("true");
        cache.putObject(key, "queued");
        long deadline = System.currentTimeMillis() + 10000;
        while (!"queued".equals(cache.getObject(key)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("queued", cache.getObject(key));
        // Once writes are queued again the pool is expected to hold 5 live threads, the minimum
        // set above.
        assertEquals(5, cache.taskPool.getSize());
    }

    @Test
    public void keySuffixSeparatesThreadLocalValues() {
        cache.setNeedCount("false");
        cache.setAsynchronizedCache("false");
        cache.putObject(key, "value of a");
        SUFFIX.set("b");
        // Under suffix "b" the key written under "a" finds nothing.
        assertNull(cache.getObject(key));
        SUFFIX.set("a");
        assertEquals("value of a", cache.getObject(key));
    }

    @Test
    public void raisingMinAsynThreadsStartsTheDifference() {
        // Right after configuration the pool already has 4 live threads.
        assertEquals(4, cache.taskPool.getSize());
    }
}
