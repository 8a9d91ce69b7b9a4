/*
 * Adds memcached checks on top of the shared ones: expiry given at put or set later, and counters
 * whose decrement stops at zero.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

/**
 * Needs memcached on 127.0.0.1:11211.
 */
public class MemcachedCacheTest extends BackendTestBase {

    public MemcachedCacheTest() throws IOException {
        super("memcached");
    }

    @Test
    public void expires() throws Exception {
        // -1 is expected to mean no expiry; the 100-second entry is cut to 1 s, and the 2.1 s
        // sleep outlasts it.
        cache.put(dir, "kept", "v", -1);
        cache.put(dir, "short", "v", 100);
        cache.setExpireTime(dir, "short", 1);
        Thread.sleep(2100);
        assertEquals("v", cache.get(dir, "kept"));
        assertNull(cache.get(dir, "short"));
    }

    @Test
    public void countsUpAndDown() {
        assertEquals(5, cache.incr(dir, "a", 5));
        assertEquals(6, cache.incr(dir + "a"));
        assertEquals(4, cache.decr(dir, "a", 2));
        // The counter at 4 minus 10 reads 0, not -6.
        assertEquals(0, cache.decr(dir, "a", 10));
        cache.incr(dir, "a", 3);
        // getKeyCount reads the same counter by the joined key as by dir and key.
        assertEquals(3, cache.getKeyCount(dir + "a"));
        cache.removeKeyCount(dir, "a");
        assertEquals(0, cache.getKeyCount(dir, "a"));
    }
}
