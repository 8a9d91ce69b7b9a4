package com.al.crm.nosql.cache;

/**
 * The JSON form AbstractCache stores for an object that is no basic type: its class name (for a
 * collection, the class of its first element, or "null" when empty) and the object itself.
 */
public class CacheObject {
    private String clz;
    private Object obj;

    public String getClz() {
        return clz;
    }

    public void setClz(String clz) {
        this.clz = clz;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
