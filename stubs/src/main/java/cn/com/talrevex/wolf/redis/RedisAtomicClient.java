// Stand-in for the maker's Redis client library (wolf redis, not served by any registry): the atomic
// operations its callers use. RedisClientTemplate implements it over spring-data-redis.
package cn.com.talrevex.wolf.redis;

import java.util.concurrent.TimeUnit;

public interface RedisAtomicClient {

    /**
     * Tries once to take the lock named key, held for at most expireSeconds.
     * @return the held lock, or null when another owner holds it
     */
    RedisLock getLock(String key, long expireSeconds);

    /**
     * Adds delta to the counter at key and (re)sets its time to live.
     * @return the counter's value after the addition
     */
    Long incrBy(String key, long delta, long timeout, TimeUnit unit);
}
