// Stand-in for the maker's cache client (wolf cache, not served by any registry): the members its
// callers use. cn.com.talrevex.wolf.redis.RedisClientTemplate implements it over Redis.
package cn.com.talrevex.wolf.cache;

import java.util.concurrent.TimeUnit;

public interface AdvancedCacheClient {

    /** The cached value, or null when absent or expired. */
    String get(String key);

    /** Caches value under key for the given time. */
    void set(String key, String value, long timeout, TimeUnit unit);
}
