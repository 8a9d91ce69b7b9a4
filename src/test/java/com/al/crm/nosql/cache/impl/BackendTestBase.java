/*
 * Subclasses name a backend and run these shared tests against it. Writes go under dir, which
 * holds System.nanoTime() and so differs for every test instance JUnit makes, keeping tests apart
 * on a shared server. Plain values, JSON text, beans and lists of beans, removal, sets and a
 * server that does not answer are covered.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.TestBean;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * What every remote backend does, through CacheFactory with the backend's test properties file.
 * Each test works in a dir of its own.
 */
public abstract class BackendTestBase {
    protected final ICache cache;
    protected final String dir = "/test-" + System.nanoTime() + "/";
    private final String backend;

    protected BackendTestBase(String backend) throws IOException {
        this.backend = backend;
        cache = CacheFactory.getInstance().getCache(backend + "-test.properties");
    }

    @Test
    public void keepsAndReadsBack() {
        assertEquals(backend, cache.getCacheBackend());
        // isAlive is true before anything is written, so it reports on the server rather than on
        // whether the key exists.
        assertTrue(cache.isAlive(dir, "plain"));
        cache.put(dir, "plain", 42L);
        assertEquals(Long.valueOf(42), cache.get(dir, "plain", Long.class));
        cache.put(dir, "text", "{\"a\":1}");
        assertEquals("{\"a\":1}", cache.get(dir, "text"));
        TestBean bean = new TestBean("a", 1);
        cache.put(dir, "bean", bean);
        // Read without a class, the bean still comes back as a TestBean equal to the one written.
        assertEquals(bean, cache.get(dir, "bean"));
        assertEquals(bean, cache.get(dir, "bean", TestBean.class));
        List<TestBean> beans = Arrays.asList(bean, new TestBean("b", 2));
        // The one-argument form takes the whole key, here dir + "list".
        cache.put(dir + "list", beans);
        assertEquals(beans, cache.get(dir + "list"));
    }

    @Test
    public void removes() {
        cache.put(dir, "a", "v");
        assertTrue(cache.remove(dir, "a"));
        // remove tells whether the key was there: true the first time, false once it is gone.
        assertFalse(cache.remove(dir, "a"));
        assertNull(cache.get(dir, "a"));
    }

    @Test
    public void keepsSets() {
        cache.sadd(dir, "a");
        cache.sadd(dir, Arrays.asList("b", "c"));
        cache.srem(dir, "b");
        assertEquals(new HashSet<String>(Arrays.asList("a", "c")), new HashSet<String>(cache.getMembers(dir)));
    }

    @Test
    public void serverThatDoesNotAnswerIsNotAlive() {
        Properties props = new Properties();
        props.setProperty("cache.backend", backend);
        // Port 1 on the local host is expected to have no cache server listening.
        props.setProperty("cache.servers", "127.0.0.1:1");
        ICache dead = CacheFactory.getInstance().getCache(props);
        assertFalse(dead.isAlive("key"));
        // Only this separate cache is destroyed; the shared one stays open for the other tests.
        dead.destroy();
    }
}
