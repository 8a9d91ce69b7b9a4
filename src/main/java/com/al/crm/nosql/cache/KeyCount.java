package com.al.crm.nosql.cache;

/**
 * One entry of ICache.listTopCount: a key and its count.
 */
public class KeyCount {
    private String key;
    private long count;

    public KeyCount(String key, long count) {
        this.key = key;
        this.count = count;
    }

    public String getKey() {
        return key;
    }

    public long getCount() {
        return count;
    }
}
