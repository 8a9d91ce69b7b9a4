package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheException;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.CASMutator;
import net.spy.memcached.MemcachedClient;

/**
 * memcached backend, with one MemcachedClient over the servers of cache.servers (comma-separated
 * host:port); the client's node locator picks a key's server. Counts are memcached counters, and a
 * dir's set is one stored set under the key dir.
 */
public class MemcachedCache extends AbstractCache implements ICache
{

    // init runs inside AbstractCache's constructor, so these fields get no initializer.
    private String[] servers;

    private MemcachedClient client;

    public MemcachedCache(Properties props)
    {
        super(props);
    }

    @Override
    protected void init(Properties props)
    {
        servers = props.getProperty("cache.servers").trim().split("\\s*,\\s*");
        try
        {
            client = new MemcachedClient(AddrUtil.getAddresses(Arrays.asList(servers)));
        }
        catch (IOException e)
        {
            throw new CacheException(e);
        }
        startConnStatusMgrThread(new MemcachedConnStatusMgrThread());
    }

    /**
     * Waits for a write to finish.
     */
    private <T> T await(Future<T> future)
    {
        try
        {
            return future.get();
        }
        catch (Exception e)
        {
            throw new CacheException(e);
        }
    }

    /**
     * Stores byte[] as bytes and anything else as text. memcached reads a negative time as
     * already expired, so no expiry is sent as 0.
     */
    @Override
    protected void setValue(String key, Object value, int expireTime)
    {
        Object stored = value instanceof byte[] ? value : String.valueOf(value);
        await(client.set(key, expireTime > 0 ? expireTime : 0, stored));
    }

    @Override
    protected Object getValue(Object key)
    {
        return client.get(key instanceof byte[] ? new String((byte[]) key, StandardCharsets.UTF_8) : (String) key);
    }

    public boolean remove(String key)
    {
        return await(client.delete(key));
    }

    public boolean remove(String dir, String key)
    {
        return remove(genCacheKey(dir, key));
    }

    public void batchRemove(String dir, List<String> keys)
    {
        for (String key : keys)
        {
            remove(dir, key);
        }
    }

    public void removeAll()
    {
        await(client.flush());
    }

    public void setExpireTime(String key, int expireTime)
    {
        await(client.touch(key, expireTime));
    }

    public void setExpireTime(String dir, String key, int expireTime)
    {
        setExpireTime(genCacheKey(dir, key), expireTime);
    }

    /**
     * memcached has no command that reads the time a key has left, so this answers 0, as LocalCache
     * does.
     */
    public int getExpireTime(String key)
    {
        return 0;
    }

    public int getExpireTime(String dir, String key)
    {
        return getExpireTime(genCacheKey(dir, key));
    }

    /**
     * Creates the counter at delta when it is absent.
     */
    public long incr(String key, long delta)
    {
        return client.incr(key, delta, delta);
    }

    public long incr(String dir, String key, long delta)
    {
        return incr(genCacheKey(dir, key), delta);
    }

    public long incr(String key)
    {
        return incr(key, 1);
    }

    public long incr(String dir, String key)
    {
        return incr(genCacheKey(dir, key), 1);
    }

    /**
     * memcached stops a counter at 0; an absent one is created at 0.
     */
    public long decr(String key, long delta)
    {
        return client.decr(key, delta, 0);
    }

    public long decr(String dir, String key, long delta)
    {
        return decr(genCacheKey(dir, key), delta);
    }

    public long decr(String key)
    {
        return decr(key, 1);
    }

    public long decr(String dir, String key)
    {
        return decr(genCacheKey(dir, key), 1);
    }

    /**
     * A counter's value is its decimal text, which memcached may pad with spaces after a decr.
     */
    public long getKeyCount(String key)
    {
        Object count = client.get(key);
        return count == null ? 0 : Long.parseLong(count.toString().trim());
    }

    public long getKeyCount(String dir, String key)
    {
        return getKeyCount(genCacheKey(dir, key));
    }

    public void removeKeyCount(String key)
    {
        remove(key);
    }

    public void removeKeyCount(String dir, String key)
    {
        remove(dir, key);
    }

    /**
     * memcached can't rank its counters: always empty.
     */
    public List<KeyCount> listTopCount(String dir, int start, int end, int count)
    {
        return new ArrayList<KeyCount>();
    }

    public List<KeyCount> listTopCount(String dir, int start, boolean reverse, int startIndex, int count)
    {
        return new ArrayList<KeyCount>();
    }

    /**
     * Changes the set stored under dir with gets and cas, so that no member of another writer is
     * lost.
     */
    @SuppressWarnings("unchecked")
    private void changeMembers(String dir, Consumer<Set<String>> change)
    {
        Set<String> initial = new HashSet<String>();
        change.accept(initial);
        try
        {
            new CASMutator<Object>(client, client.getTranscoder()).cas(dir, initial, 0, current -> {
                Set<String> members = new HashSet<String>((Collection<String>) current);
                change.accept(members);
                return members;
            });
        }
        catch (Exception e)
        {
            throw new CacheException(e);
        }
    }

    public void sadd(String dir, String member)
    {
        sadd(dir, Collections.singletonList(member));
    }

    public void sadd(String dir, List<String> members)
    {
        changeMembers(dir, set -> set.addAll(members));
    }

    public void srem(String dir, String member)
    {
        changeMembers(dir, set -> set.remove(member));
    }

    @SuppressWarnings("unchecked")
    public Collection<String> getMembers(String dir)
    {
        Object members = client.get(dir);
        return members == null ? new HashSet<String>() : (Collection<String>) members;
    }

    /**
     * memcached can't list its keys: always empty.
     */
    @Override
    protected List<String> reGetListKeys(String dir, String keyWord)
    {
        return new ArrayList<String>();
    }

    @Override
    public String[] getServers()
    {
        return servers;
    }

    private static String toServerPort(InetSocketAddress address)
    {
        return address.getHostString() + ":" + address.getPort();
    }

    @Override
    protected String getServerPort(String server)
    {
        return toServerPort(AddrUtil.getAddresses(server).get(0));
    }

    @Override
    protected String getServerPortByKey(String key)
    {
        return toServerPort((InetSocketAddress) client.getNodeLocator().getPrimary(key).getSocketAddress());
    }

    /**
     * memcached's limit on the length of a key.
     */
    public int getMaxKeyLen()
    {
        return 250;
    }

    public void destroy()
    {
        stopConnStatusMgrThread();
        client.shutdown();
    }

    public String getCacheBackend()
    {
        return CACHE_BACKEND_MEMCACHED;
    }

    /**
     * Asks each server for its version.
     */
    private class MemcachedConnStatusMgrThread extends CacheConnStatusMgrThread
    {
        MemcachedConnStatusMgrThread()
        {
            super(MemcachedCache.this, servers);
        }

        @Override
        protected boolean isServerAlive(String server)
        {
            try
            {
                return client.getVersions().get(AddrUtil.getAddresses(server).get(0)) != null;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void handleBeforeQuit()
        {
            // The heartbeat asks through the shared client and holds nothing of its own; destroy
            // shuts the client down.
        }
    }
}
