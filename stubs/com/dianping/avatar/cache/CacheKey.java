package com.dianping.avatar.cache;

import java.util.Arrays;
import java.util.Objects;

/**
 * Stand-in for the outside cache library's CacheKey, which no registry serves: a category and its
 * params, equal when both are. Not packed into the library's jar.
 */
public class CacheKey {
    private final String category;
    private final Object[] params;

    public CacheKey(String category, Object... params) {
        this.category = category;
        this.params = params;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey && Objects.equals(category, ((CacheKey) o).category)
                && Arrays.equals(params, ((CacheKey) o).params);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(category) + Arrays.hashCode(params);
    }
}
