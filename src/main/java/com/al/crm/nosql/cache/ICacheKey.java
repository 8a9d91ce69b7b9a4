/*
 * Turns a cache key object into the string key used in the backend.
 */
package com.al.crm.nosql.cache;

public interface ICacheKey{

	/**
	 * 将该cacheKey转换为相应的字符串key
	 */
	String getKey();
}
