/*
 * Checks that CacheFactory falls back to a LocalCache when cache.backend is absent or unknown, and
 * that equal properties give the same instance.
 */
package com.al.crm.nosql.cache;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.impl.LocalCache;

import java.util.Properties;

import org.junit.Test;

public class CacheFactoryTest {

    private static Properties backend(String backend) {
        Properties props = new Properties();
        if (backend != null) {
            props.setProperty("cache.backend", backend);
        }
        return props;
    }

    @Test
    public void missingOrUnknownBackendGivesOneLocalCacheThatKeepsObjects() {
        ICache cache = CacheFactory.getInstance().getCache(backend(null));
        assertTrue(cache instanceof LocalCache);
        assertTrue(CacheFactory.getInstance().getCache(backend("nosuch")) instanceof LocalCache);
        assertSame(cache, CacheFactory.getInstance().getCache(backend(null)));

        TestBean bean = new TestBean("a", 1);
        cache.put("dir", "bean", bean);
        // Put under dir "dir" and key "bean", the object is read back by the joined key "dir/bean"
        // as the very same instance.
        assertSame(bean, cache.get("dir/bean"));
    }
}
