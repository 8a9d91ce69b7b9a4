package com.al.crm.nosql.cache;

/**
 * Unchecked wrapper of a failure inside a cache client.
 */
public class CacheException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CacheException(Throwable cause) {
        super(cause);
    }
}
