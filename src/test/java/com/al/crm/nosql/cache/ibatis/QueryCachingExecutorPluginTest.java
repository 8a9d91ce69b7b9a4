/*
 * Runs the example mapper through MyBatis with QueryCachingExecutorPlugin and tells whether a
 * second select came from the cache by renaming the row with plain JDBC in between. Each factory
 * gets its own plugin and properties, as MyBatis hands them, while pushes to
 * ObservablePropertyHolder change switches and filters at run time. A new group per check keeps
 * results cached earlier out of the way.
 */
package com.al.crm.nosql.cache.ibatis;

import static com.al.crm.nosql.cache.example.QueryCacheExample.execute;
import static com.al.crm.nosql.cache.example.QueryCacheExample.selectNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.uniconfig.util.ObservablePropertyHolder;

import java.util.Arrays;
import java.util.Properties;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs example.ItemMapper through MyBatis with the plug-in, on the Redis of example/cache.properties.
 */
public class QueryCachingExecutorPluginTest {
    private static final String CONFIG = "example/cache.properties";
    private static final String MAPPER = "example/ItemMapper.xml";
    /**
     * Built from example/mybatis-config.xml, whose plugin serves the plain cases; the other
     * factories reuse its environment and so its database.
     */
    private static SqlSessionFactory exampleFactory;
    /**
     * Only grows, and with System.nanoTime() makes every group name new, even across runs on the
     * same database.
     */
    private static int groups;

    @BeforeClass
    public static void createTable() throws Exception {
        exampleFactory = new SqlSessionFactoryBuilder().build(Resources.getResourceAsStream("example/mybatis-config.xml"));
        execute(exampleFactory, "create table if not exists item (id int auto_increment primary key, grp varchar(40), name varchar(40))");
    }

    /**
     * A factory on the example's database whose plug-in gets these properties, as MyBatis hands them.
     */
    private static SqlSessionFactory factory(String... pluginProperties) throws Exception {
        Properties props = new Properties();
        // Arguments come as key, value pairs; an odd count throws at pluginProperties[i + 1].
        for (int i = 0; i < pluginProperties.length; i += 2) {
            props.setProperty(pluginProperties[i], pluginProperties[i + 1]);
        }
        QueryCachingExecutorPlugin plugin = new QueryCachingExecutorPlugin();
        plugin.setProperties(props);
        // A new Configuration on the same environment keeps the data source but none of the config
        // file's plugins, so only the plugin added below intercepts.
        Configuration conf = new Configuration(exampleFactory.getConfiguration().getEnvironment());
        new XMLMapperBuilder(Resources.getResourceAsStream(MAPPER), conf, MAPPER, conf.getSqlFragments()).parse();
        conf.addInterceptor(plugin);
        return new SqlSessionFactoryBuilder().build(conf);
    }

    private static String newGroup(SqlSessionFactory factory) throws Exception {
        String grp = "g" + (++groups) + "-" + System.nanoTime();
        execute(factory, "insert into item (grp, name) values (?, ?)", grp, "old");
        return grp;
    }

    /**
     * Selects a new group, renames it in the database, and selects it again.
     *
     * @return whether the second select still gave the old name, from the cache
     */
    private static boolean cachedOnSecondSelect(SqlSessionFactory factory) throws Exception {
        String grp = newGroup(factory);
        assertEquals(Arrays.asList("old"), selectNames(factory, grp));
        execute(factory, "update item set name = ? where grp = ?", "new", grp);
        // The row now says "new", so only a cached answer still says "old": [old], update, [old]
        // gives true.
        return selectNames(factory, grp).equals(Arrays.asList("old"));
    }

    @Test
    public void selectOfEnabledNamespaceIsAnsweredFromCache() throws Exception {
        assertTrue(cachedOnSecondSelect(exampleFactory));
    }

    @Test
    public void onlyEnabledAndUnfilteredStatementsAreCached() throws Exception {
        // An enabled filter of "Item" caches; switching useCache off for the statement, a disabled
        // filter of "Item", an enabled filter of "Order" or cacheEnabled false each stop caching.
        assertTrue(cachedOnSecondSelect(factory("configLocation", CONFIG, "dbQryCache.cacheEnabledFilter", "Item")));
        assertFalse(cachedOnSecondSelect(factory("configLocation", CONFIG,
                "dbQryCache.useCache.selectId.example.ItemMapper.selectNames", "false")));
        assertFalse(cachedOnSecondSelect(factory("configLocation", CONFIG, "dbQryCache.cacheDisabledFilter", "Item")));
        assertFalse(cachedOnSecondSelect(factory("configLocation", CONFIG, "dbQryCache.cacheEnabledFilter", "Order")));
        assertFalse(cachedOnSecondSelect(factory("configLocation", CONFIG, "dbQryCache.cacheEnabled", "false")));
    }

    private static void push(String... keysAndValues) {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys get the "cacheClient." module prefix, the form getPropertyFrom looks up as
            // module + "." + key.
            props.setProperty("cacheClient." + keysAndValues[i], keysAndValues[i + 1]);
        }
        ObservablePropertyHolder.push(props);
    }

    @Test
    public void pushChangesSwitchAndFiltersAtRunTime() throws Exception {
        SqlSessionFactory factory = factory("configLocation", CONFIG);
        try {
            // Each push hands observers a whole new property set; a filter is cleared by pushing
            // it as an empty string.
            push("dbQryCache.cacheEnabled", "false");
            assertFalse(cachedOnSecondSelect(factory));
            push("dbQryCache.cacheEnabled", "true", "dbQryCache.cacheDisabledFilter", "selectNames");
            assertFalse(cachedOnSecondSelect(factory));
            push("dbQryCache.cacheDisabledFilter", "", "dbQryCache.cacheEnabledFilter", "Order");
            assertFalse(cachedOnSecondSelect(factory));
            push("dbQryCache.cacheEnabledFilter", "");
            assertTrue(cachedOnSecondSelect(factory));
        } finally {
            // An empty push leaves the holder with no properties, so later tests don't see these
            // switches.
            push();
        }
    }

    @Test
    public void defaultFileServesWhenNoConfigLocationIsGiven() throws Exception {
        // cachePlatform.properties enables no namespace.
        assertFalse(cachedOnSecondSelect(factory()));
        try {
            // A configLocation that names no resource is expected to fail in setProperties with
            // IllegalArgumentException.
            factory("configLocation", "no-such-file.properties");
            fail("a missing file was taken");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void clearRemovesCachedResults() throws Exception {
        String grp = newGroup(exampleFactory);
        selectNames(exampleFactory, grp);
        // A separate CacheForIBatis on the same file sees what the plugin cached, and its clear()
        // removes it for the plugin too.
        CacheForIBatis cache = new CacheForIBatis("clear");
        cache.setConfigLocation(CONFIG);
        assertTrue(cache.getSize() > 0);
        cache.clear();
        assertEquals(0, cache.getSize());
        execute(exampleFactory, "update item set name = ? where grp = ?", "new", grp);
        // After clear the select reaches the database and sees the renamed row.
        assertEquals(Arrays.asList("new"), selectNames(exampleFactory, grp));
    }
}
