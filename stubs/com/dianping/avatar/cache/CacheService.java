package com.dianping.avatar.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the outside cache library's CacheService, which no registry serves: keeps the
 * entries in this process's memory. The web app's "cacheService" bean. Not packed into the
 * library's jar.
 */
public class CacheService {
    private final Map<CacheKey, Object> entries = new ConcurrentHashMap<CacheKey, Object>();

    public void add(CacheKey key, Object value) {
        entries.put(key, value);
    }

    public Object get(CacheKey key) {
        return entries.get(key);
    }
}
