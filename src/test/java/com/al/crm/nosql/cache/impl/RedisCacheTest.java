/*
 * Adds Redis checks on top of the shared ones: byte keys and values, reading and setting the time
 * to live, batch removal, counters ranked by listTopCount, and listKeys with excluded sub dirs and
 * paging.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.KeyCount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Needs Redis on 127.0.0.1:6379.
 */
public class RedisCacheTest extends BackendTestBase {

    public RedisCacheTest() throws IOException {
        super("redis");
    }

    /**
     * Turns counts into "key=count" strings, so a ranking compares in one assertEquals and reads
     * plainly on failure.
     */
    private static List<String> entries(List<KeyCount> keyCounts) {
        List<String> entries = new ArrayList<String>();
        for (KeyCount keyCount : keyCounts) {
            entries.add(keyCount.getKey() + "=" + keyCount.getCount());
        }
        return entries;
    }

    @Test
    public void keepsBytes() {
        cache.put(dir + "bytes", new byte[] { 1, 2 });
        // The value is read back through the byte[] overload, by the key's bytes.
        assertArrayEquals(new byte[] { 1, 2 }, cache.get((dir + "bytes").getBytes()));
    }

    @Test
    public void expires() throws Exception {
        cache.put(dir, "kept", "v");
        // -1 is what Redis reports for a key with no expiry.
        assertEquals(-1, cache.getExpireTime(dir, "kept"));
        cache.put(dir, "short", "v", 100);
        int left = cache.getExpireTime(dir, "short");
        // Time passes after the put, so the check allows anything from 1 to 100 seconds.
        assertTrue(left > 0 && left <= 100);
        cache.setExpireTime(dir, "short", 1);
        // 1.5 s outlasts the 1 s expiry.
        Thread.sleep(1500);
        assertNull(cache.get(dir, "short"));
    }

    @Test
    public void batchRemoves() {
        cache.put(dir, "b", "v");
        cache.put(dir, "c", "v");
        cache.batchRemove(dir, Arrays.asList("b", "c"));
        assertNull(cache.get(dir, "b"));
        assertNull(cache.get(dir, "c"));
    }

    @Test
    public void countsAndRanksThem() {
        // Counters end at a=4 (5, then -1), b=2 (1, then +1) and c=9; a counter never touched
        // reads 0.
        assertEquals(5, cache.incr(dir, "a", 5));
        assertEquals(4, cache.decr(dir + "a"));
        assertEquals(1, cache.incr(dir + "b"));
        assertEquals(2, cache.incr(dir, "b"));
        cache.incr(dir, "c", 9);
        assertEquals(4, cache.getKeyCount(dir + "a"));
        assertEquals(0, cache.getKeyCount(dir, "none"));

        // The first ranking lists c before a, highest first; the form with false lists a before c;
        // the form with true starting at 1 gives a alone. b, at 2, is in none of them.
        assertEquals(Arrays.asList("c=9", "a=4"), entries(cache.listTopCount(dir, 0, 5, 2)));
        assertEquals(Arrays.asList("a=4", "c=9"), entries(cache.listTopCount(dir, 0, false, 1, 5)));
        assertEquals(Arrays.asList("a=4"), entries(cache.listTopCount(dir, 1, true, 0, 1)));

        cache.removeKeyCount(dir, "c");
        assertEquals(0, cache.getKeyCount(dir, "c"));
    }

    @Test
    public void listsKeysOutsideExcludedSubDirsByPage() {
        cache.put(dir, "k1", "v");
        cache.put(dir, "k2", "v");
        cache.put(dir, "sub/k3", "v");
        // With a dir and a null prefix, keys come back without the dir and those under the
        // excluded "sub" are left out; sorting is needed because the listing order is not fixed.
        List<String> keys = new ArrayList<String>(cache.listKeys(dir, Arrays.asList("sub"), null, 0, 10));
        Collections.sort(keys);
        assertEquals(Arrays.asList("k1", "k2"), keys);
        // With no dir, the excluded sub dir given in full and the dir as prefix, keys come back in
        // full.
        keys = new ArrayList<String>(cache.listKeys(null, Arrays.asList(dir + "sub"), dir, 0, 10));
        Collections.sort(keys);
        assertEquals(Arrays.asList(dir + "k1", dir + "k2"), keys);
        // With an empty prefix and no exclusions, all three keys count, sub/k3 included.
        assertEquals(3, cache.listKeys(dir, null, "", 0, 10).size());
        // Paging on prefix "k": a first page of one key and the rest from 1 together hold k1 and
        // k2 once each.
        List<String> pages = new ArrayList<String>(cache.listKeys(dir, null, "k", 0, 1));
        pages.addAll(cache.listKeys(dir, null, "k", 1, 5));
        Collections.sort(pages);
        assertEquals(Arrays.asList(dir + "k1", dir + "k2"), pages);
    }
}
