package com.al.crm.nosql.cache;

/**
 * One entry of the asynchronous cache queue: a command ("put" or "incr"), its key and its value.
 */
public class KeyValue {
    private String cmd;
    private Object key;
    private Object value;

    public KeyValue(String cmd, Object key, Object value) {
        this.cmd = cmd;
        this.key = key;
        this.value = value;
    }

    public String getCmd() {
        return cmd;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
