/*
 * Stores values, counters and sets across several Redis servers, picking a key's server by hashing
 * the key over the servers array, so the same key always reaches the same pool. Every command goes
 * through call, which borrows a Jedis from the pool, dispatches on a CacheClientMethod constant
 * and hands the connection back. Counts are scores in one sorted set per dir, so incr, decr,
 * getKeyCount, removeKeyCount and the rankings all use countSet(dir) and its server, while the
 * one-argument forms first split the full key at its last "/". A dir's set is stored under the dir
 * itself. init fills servers and pools and then starts the heartbeat that PINGs each server;
 * destroy stops the heartbeat and closes the pools.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheClientMethod;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;
import com.al.crm.nosql.cache.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * Redis backend, with one JedisPool per server of cache.servers (comma-separated host:port). A key
 * always goes to the server that getServerPortByKey names for it, and so does a dir's sorted set of
 * counts (member = key, score = count) and a dir's set.
 */
public class RedisCache extends AbstractCache implements ICache
{

    // init runs inside AbstractCache's constructor, so these fields get no initializer.
    private String[] servers;

    /**
     * Keyed by getServerPort(server), the trimmed host:port, which is the same key
     * getServerPortByKey returns. The linked map keeps the order of cache.servers for removeAll,
     * reGetListKeys and destroy.
     */
    private Map<String, JedisPool> pools;

    public RedisCache(Properties props)
    {
        super(props);
    }

    @Override
    protected void init(Properties props)
    {
        // The outer trim drops whitespace at the ends, and the split drops it around each comma: "
        // a:6379 , b:6380" gives "a:6379" and "b:6380".
        servers = props.getProperty("cache.servers").trim().split("\\s*,\\s*");
        pools = new LinkedHashMap<String, JedisPool>();
        for (String server : servers)
        {
            // Each entry must be host:port; the part after the colon is parsed as the int port.
            String[] hostPort = server.split(":");
            pools.put(getServerPort(server), new JedisPool(hostPort[0], Integer.parseInt(hostPort[1])));
        }
        // Started only once pools is filled, because isServerAlive looks servers up in pools.
        startConnStatusMgrThread(new RedisConnStatusMgrThread());
    }

    /**
     * Runs one Redis command, named by a CacheClientMethod constant, on a connection of pool, and
     * returns the connection afterwards.
     */
    @SuppressWarnings("unchecked")
    private Object call(JedisPool pool, String method, Object... args)
    {
        // One connection per command; nothing is held between calls.
        Jedis jedis = pool.getResource();
        try
        {
            // The args must have the types the chosen case casts them to; a wrong type throws
            // ClassCastException before anything is sent.
            switch (method)
            {
                case CacheClientMethod.REDIS_GET_STRING:
                    return jedis.get((String) args[0]);
                case CacheClientMethod.REDIS_GET_BYTES:
                    return jedis.get((byte[]) args[0]);
                case CacheClientMethod.REDIS_SET_STRING_STRING:
                    return jedis.set((String) args[0], (String) args[1]);
                case CacheClientMethod.REDIS_SET_STRING_INT_STRING:
                    return jedis.setex((String) args[0], (Integer) args[1], (String) args[2]);
                case CacheClientMethod.REDIS_SET_BYTES_BYTES:
                    return jedis.set((byte[]) args[0], (byte[]) args[1]);
                case CacheClientMethod.REDIS_SET_BYTES_INT_BYTES:
                    return jedis.setex((byte[]) args[0], (Integer) args[1], (byte[]) args[2]);
                case CacheClientMethod.REDIS_DEL_NSTRING:
                    // args[0] must be a whole String[], which is why batchRemove passes its array
                    // cast to Object.
                    return jedis.del((String[]) args[0]);
                case CacheClientMethod.REDIS_DEL_STRING:
                    return jedis.del((String) args[0]);
                case CacheClientMethod.REDIS_EXPIRE_STRING_INT:
                    return jedis.expire((String) args[0], (Integer) args[1]);
                case CacheClientMethod.REDIS_TTL_STRING:
                    return jedis.ttl((String) args[0]);
                case CacheClientMethod.REDIS_ZINCRBY_STRING_DOUBLE_STRING:
                    return jedis.zincrby((String) args[0], (Double) args[1], (String) args[2]);
                case CacheClientMethod.REDIS_ZSCORE_STRING_STRING:
                    return jedis.zscore((String) args[0], (String) args[1]);
                case CacheClientMethod.REDIS_ZRANGEWITHSCORES_STRING_LONG_LONG:
                    return jedis.zrangeWithScores((String) args[0], (Long) args[1], (Long) args[2]);
                case CacheClientMethod.REDIS_ZREVRANGEWITHSCORES_STRING_LONG_LONG:
                    return jedis.zrevrangeWithScores((String) args[0], (Long) args[1], (Long) args[2]);
                case CacheClientMethod.REDIS_ZREM_STRING_NSTRING:
                    return jedis.zrem((String) args[0], (String[]) args[1]);
                case CacheClientMethod.REDIS_SADD_STRING_NSTRING:
                    return jedis.sadd((String) args[0], (String[]) args[1]);
                case CacheClientMethod.REDIS_SREM_STRING_NSTRING:
                    return jedis.srem((String) args[0], (String[]) args[1]);
                case CacheClientMethod.REDIS_SMEMBERS_STRING:
                    return jedis.smembers((String) args[0]);
                case CacheClientMethod.REDIS_SCAN_INT_OBJECT:
                    // Returns one page of SCAN; reGetListKeys loops over the cursor.
                    return jedis.scan((String) args[0], (ScanParams) args[1]);
                case CacheClientMethod.REDIS_FLUSHDB:
                    return jedis.flushDB();
                case CacheClientMethod.REDIS_PING:
                    return jedis.ping();
                default:
                    throw new IllegalArgumentException("No Redis command for " + method);
            }
        }
        finally
        {
            // Runs on every path, including the IllegalArgumentException for an unknown method, so
            // the pool never loses a connection.
            jedis.close();
        }
    }

    private JedisPool poolOf(String key)
    {
        // Reads and writes both route through getServerPortByKey, so they agree on the server.
        return pools.get(getServerPortByKey(key));
    }

    @Override
    protected void setValue(String key, Object value, int expireTime)
    {
        JedisPool pool = poolOf(key);
        if (value instanceof byte[])
        {
            // Binary values need a binary key, taken as the key's UTF-8 bytes; getValue decodes a
            // byte[] key the same way to find the pool.
            byte[] binaryKey = key.getBytes(StandardCharsets.UTF_8);
            // Only a positive time uses SETEX; 0 or a negative time stores the value with no
            // expiry.
            if (expireTime > 0)
            {
                call(pool, CacheClientMethod.REDIS_SET_BYTES_INT_BYTES, binaryKey, expireTime, value);
            }
            else
            {
                call(pool, CacheClientMethod.REDIS_SET_BYTES_BYTES, binaryKey, value);
            }
        }
        else if (expireTime > 0)
        {
            // Any other value is stored as its text, so the Integer 42 is stored as "42".
            call(pool, CacheClientMethod.REDIS_SET_STRING_INT_STRING, key, expireTime, String.valueOf(value));
        }
        else
        {
            call(pool, CacheClientMethod.REDIS_SET_STRING_STRING, key, String.valueOf(value));
        }
    }

    @Override
    protected Object getValue(Object key)
    {
        if (key instanceof byte[])
        {
            // The pool is chosen from the decoded string, so a byte[] key reaches the server its
            // put went to only if it is the UTF-8 form of that key.
            return call(poolOf(new String((byte[]) key, StandardCharsets.UTF_8)),
                    CacheClientMethod.REDIS_GET_BYTES, key);
        }
        return call(poolOf((String) key), CacheClientMethod.REDIS_GET_STRING, key);
    }

    public boolean remove(String key)
    {
        // DEL answers how many keys it removed, so this is true only when the key existed.
        return (Long) call(poolOf(key), CacheClientMethod.REDIS_DEL_STRING, key) > 0;
    }

    public boolean remove(String dir, String key)
    {
        return remove(genCacheKey(dir, key));
    }

    /**
     * One DEL on each server, of the keys that live there.
     */
    public void batchRemove(String dir, List<String> keys)
    {
        // A multi-key DEL runs on one server, so keys are grouped by their server first: keys on
        // servers A, A and B cost two DELs.
        Map<String, List<String>> keysByServer = new HashMap<String, List<String>>();
        for (String key : keys)
        {
            String cacheKey = genCacheKey(dir, key);
            keysByServer.computeIfAbsent(getServerPortByKey(cacheKey), server -> new ArrayList<String>())
                    .add(cacheKey);
        }
        for (Map.Entry<String, List<String>> entry : keysByServer.entrySet())
        {
            // The cast stops varargs from spreading the array into separate arguments.
            call(pools.get(entry.getKey()), CacheClientMethod.REDIS_DEL_NSTRING,
                    (Object) entry.getValue().toArray(new String[0]));
        }
    }

    public void removeAll()
    {
        for (JedisPool pool : pools.values())
        {
            // Empties the database each pool is connected to, on every server.
            call(pool, CacheClientMethod.REDIS_FLUSHDB);
        }
    }

    public void setExpireTime(String key, int expireTime)
    {
        // The answer of EXPIRE is ignored, so an absent key is passed over without notice.
        call(poolOf(key), CacheClientMethod.REDIS_EXPIRE_STRING_INT, key, expireTime);
    }

    public void setExpireTime(String dir, String key, int expireTime)
    {
        setExpireTime(genCacheKey(dir, key), expireTime);
    }

    /**
     * The seconds left, as Redis's TTL answers them.
     */
    public int getExpireTime(String key)
    {
        // Redis answers a negative number for a key with no expiry or an absent key, and this
        // passes it on.
        return ((Long) call(poolOf(key), CacheClientMethod.REDIS_TTL_STRING, key)).intValue();
    }

    public int getExpireTime(String dir, String key)
    {
        return getExpireTime(genCacheKey(dir, key));
    }

    /**
     * The sorted set that holds a dir's counts; "a" and "a/" name the same dir.
     */
    private String countSet(String dir)
    {
        // Keyed on the dir alone, so all counts of one dir share one sorted set and one server.
        return genCacheKey(dir, "");
    }

    /**
     * Splits a key that includes its dir at the last "/" into dir and key.
     */
    private String[] splitKey(String key)
    {
        // "/QRY_RES/CNT/abc" gives "/QRY_RES/CNT/" and "abc"; with no "/", index is -1, so the dir
        // is "" and the key is the whole string.
        int index = key.lastIndexOf('/');
        return new String[] { key.substring(0, index + 1), key.substring(index + 1) };
    }

    public long incr(String dir, String key, long delta)
    {
        String set = countSet(dir);
        // ZINCRBY creates the member at delta when it is absent and answers the new score as a
        // Double; longValue drops any fraction.
        return ((Double) call(poolOf(set), CacheClientMethod.REDIS_ZINCRBY_STRING_DOUBLE_STRING, set,
                (double) delta, key)).longValue();
    }

    public long incr(String key, long delta)
    {
        String[] dirAndKey = splitKey(key);
        return incr(dirAndKey[0], dirAndKey[1], delta);
    }

    public long incr(String dir, String key)
    {
        return incr(dir, key, 1);
    }

    public long incr(String key)
    {
        return incr(key, 1);
    }

    public long decr(String dir, String key, long delta)
    {
        // Decrementing adds a negative delta, with no floor, so a count can drop below zero.
        return incr(dir, key, -delta);
    }

    public long decr(String key, long delta)
    {
        return incr(key, -delta);
    }

    public long decr(String dir, String key)
    {
        return incr(dir, key, -1);
    }

    public long decr(String key)
    {
        return incr(key, -1);
    }

    public long getKeyCount(String dir, String key)
    {
        String set = countSet(dir);
        Double count = (Double) call(poolOf(set), CacheClientMethod.REDIS_ZSCORE_STRING_STRING, set, key);
        // An absent member or an absent set has no score and reads as 0.
        return count == null ? 0 : count.longValue();
    }

    public long getKeyCount(String key)
    {
        String[] dirAndKey = splitKey(key);
        return getKeyCount(dirAndKey[0], dirAndKey[1]);
    }

    public void removeKeyCount(String dir, String key)
    {
        String set = countSet(dir);
        // Removes the one member from the dir's sorted set; the other counts stay.
        call(poolOf(set), CacheClientMethod.REDIS_ZREM_STRING_NSTRING, set, new String[] { key });
    }

    public void removeKeyCount(String key)
    {
        String[] dirAndKey = splitKey(key);
        removeKeyCount(dirAndKey[0], dirAndKey[1]);
    }

    /**
     * The counts ranked start..end (inclusive, -1 = the last), highest first when highestFirst.
     */
    @SuppressWarnings("unchecked")
    private List<KeyCount> rankCounts(String dir, boolean highestFirst, long start, long end)
    {
        String set = countSet(dir);
        // ZREVRANGE ranks the highest score first and ZRANGE the lowest; both take inclusive
        // indexes, where -1 is the last.
        Set<Tuple> tuples = (Set<Tuple>) call(poolOf(set),
                highestFirst ? CacheClientMethod.REDIS_ZREVRANGEWITHSCORES_STRING_LONG_LONG
                        : CacheClientMethod.REDIS_ZRANGEWITHSCORES_STRING_LONG_LONG,
                set, start, end);
        List<KeyCount> keyCounts = new ArrayList<KeyCount>();
        for (Tuple tuple : tuples)
        {
            // The score is cast to long, which drops any fraction.
            keyCounts.add(new KeyCount(tuple.getElement(), (long) tuple.getScore()));
        }
        return keyCounts;
    }

    public List<KeyCount> listTopCount(String dir, int start, int end, int count)
    {
        // Ranks start..end highest first and keeps at most count of them: start 0, end 9, count 5
        // gives the top five.
        return Utils.getSubList(rankCounts(dir, true, start, end), 0, count);
    }

    public List<KeyCount> listTopCount(String dir, int start, boolean reverse, int startIndex, int count)
    {
        // reverse true ranks highest first and false lowest first; ranks run from start to the
        // last, and then count entries are kept from startIndex on.
        return Utils.getSubList(rankCounts(dir, reverse, start, -1), startIndex, count);
    }

    public void sadd(String dir, String member)
    {
        // The set lives under dir itself, not under a key built with genCacheKey, and so does its
        // server choice.
        call(poolOf(dir), CacheClientMethod.REDIS_SADD_STRING_NSTRING, dir, new String[] { member });
    }

    public void sadd(String dir, List<String> members)
    {
        call(poolOf(dir), CacheClientMethod.REDIS_SADD_STRING_NSTRING, dir, members.toArray(new String[0]));
    }

    public void srem(String dir, String member)
    {
        call(poolOf(dir), CacheClientMethod.REDIS_SREM_STRING_NSTRING, dir, new String[] { member });
    }

    @SuppressWarnings("unchecked")
    public Collection<String> getMembers(String dir)
    {
        // SMEMBERS answers an empty set for an absent dir.
        return (Collection<String>) call(poolOf(dir), CacheClientMethod.REDIS_SMEMBERS_STRING, dir);
    }

    /**
     * Scans every server for the keys that begin with dir + keyWord; they keep their dir prefix.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<String> reGetListKeys(String dir, String keyWord)
    {
        // A null dir or keyWord counts as empty, and an empty prefix matches every key.
        String prefix = (dir == null ? "" : dir) + (keyWord == null ? "" : keyWord);
        // The prefix is a glob pattern, so any *, ? or [ in dir or keyWord acts as a wildcard;
        // COUNT 1000 is only a hint for the size of each page.
        ScanParams params = new ScanParams().match(prefix + "*").count(1000);
        Set<String> keys = new LinkedHashSet<String>();
        for (JedisPool pool : pools.values())
        {
            // Each server is scanned from cursor "0" until it answers "0" again; the LinkedHashSet
            // drops the keys that SCAN may return more than once.
            String cursor = ScanParams.SCAN_POINTER_START;
            do
            {
                ScanResult<String> result = (ScanResult<String>) call(pool, CacheClientMethod.REDIS_SCAN_INT_OBJECT,
                        cursor, params);
                keys.addAll(result.getResult());
                cursor = result.getStringCursor();
            }
            while (!ScanParams.SCAN_POINTER_START.equals(cursor));
        }
        return new ArrayList<String>(keys);
    }

    @Override
    public String[] getServers()
    {
        return servers;
    }

    @Override
    protected String getServerPort(String server)
    {
        return server.trim();
    }

    @Override
    protected String getServerPortByKey(String key)
    {
        // The remainder is taken before abs, so the index stays within 0..length-1 for any hash: a
        // hash of -7 over three servers gives -7 % 3 = -1, hence servers[1]. Changing the count or
        // order of servers moves keys to other servers.
        return getServerPort(servers[Math.abs(key.hashCode() % servers.length)]);
    }

    /**
     * Redis takes keys of up to 512 MB.
     */
    public int getMaxKeyLen()
    {
        // 536870912 bytes.
        return 512 * 1024 * 1024;
    }

    public void destroy()
    {
        // Stops the heartbeat before the pools close, so that it no longer PINGs them.
        stopConnStatusMgrThread();
        for (JedisPool pool : pools.values())
        {
            pool.close();
        }
    }

    public String getCacheBackend()
    {
        return CACHE_BACKEND_REDIS;
    }

    /**
     * PINGs each server.
     */
    private class RedisConnStatusMgrThread extends CacheConnStatusMgrThread
    {
        RedisConnStatusMgrThread()
        {
            super(RedisCache.this, servers);
        }

        @Override
        protected boolean isServerAlive(String server)
        {
            try
            {
                // A live server answers PING with "PONG"; any other answer or any exception, such
                // as a refused connection, counts as down.
                return "PONG".equals(call(pools.get(getServerPort(server)), CacheClientMethod.REDIS_PING));
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void handleBeforeQuit()
        {
            // Each PING gives its connection back to the pool at once, so the heartbeat holds
            // nothing of its own; destroy closes the pools.
        }
    }
}
