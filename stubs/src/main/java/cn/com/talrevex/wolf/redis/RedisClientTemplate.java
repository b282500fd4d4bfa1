// Stand-in for the maker's Redis client bean (wolf redis, not served by any registry). The code injects
// one bean named "redisTemplate" as RedisAtomicClient, as AdvancedCacheClient and as
// RedisTemplate<String, String>, so this one class is all three: a RedisTemplate with String keys and
// values (spring-data-redis does the work) that also implements both client interfaces.
package cn.com.talrevex.wolf.redis;

import cn.com.talrevex.wolf.cache.AdvancedCacheClient;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.RedisSerializer;

public class RedisClientTemplate extends RedisTemplate<String, String> implements RedisAtomicClient, AdvancedCacheClient {

    /** INCRBY and PEXPIRE in one step, so a counter never stays without its expiry. */
    private static final RedisScript<Long> INCR_BY_SCRIPT = new DefaultRedisScript<>(
            "local v = redis.call('incrby', KEYS[1], ARGV[1]) "
                    + "if tonumber(ARGV[2]) > 0 then redis.call('pexpire', KEYS[1], ARGV[2]) end "
                    + "return v",
            Long.class);

    public RedisClientTemplate(RedisConnectionFactory connectionFactory) {
        setKeySerializer(RedisSerializer.string());
        setValueSerializer(RedisSerializer.string());
        setHashKeySerializer(RedisSerializer.string());
        setHashValueSerializer(RedisSerializer.string());
        setConnectionFactory(connectionFactory);
        afterPropertiesSet();
    }

    @Override
    public RedisLock getLock(String key, long expireSeconds) {
        String owner = UUID.randomUUID().toString();
        Boolean taken = opsForValue().setIfAbsent(key, owner, expireSeconds, TimeUnit.SECONDS);
        return Boolean.TRUE.equals(taken) ? new RedisLock(this, key, owner) : null;
    }

    @Override
    public Long incrBy(String key, long delta, long timeout, TimeUnit unit) {
        return execute(INCR_BY_SCRIPT, Collections.singletonList(key), String.valueOf(delta), String.valueOf(unit.toMillis(timeout)));
    }

    @Override
    public String get(String key) {
        return opsForValue().get(key);
    }

    @Override
    public void set(String key, String value, long timeout, TimeUnit unit) {
        opsForValue().set(key, value, timeout, unit);
    }
}
