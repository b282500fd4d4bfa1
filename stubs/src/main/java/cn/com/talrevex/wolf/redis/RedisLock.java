// Stand-in for the maker's Redis lock (wolf redis, not served by any registry): what
// RedisAtomicClient.getLock returns. The lock is a key set with SET NX and an expiry, holding a
// random owner token; unlock deletes the key only while it still holds this owner's token.
package cn.com.talrevex.wolf.redis;

import java.util.Collections;

import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

public class RedisLock implements AutoCloseable {

    private static final RedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    private final RedisOperations<String, String> redis;
    private final String key;
    private final String owner;

    RedisLock(RedisOperations<String, String> redis, String key, String owner) {
        this.redis = redis;
        this.key = key;
        this.owner = owner;
    }

    public void unlock() {
        redis.execute(UNLOCK_SCRIPT, Collections.singletonList(key), owner);
    }

    @Override
    public void close() {
        unlock();
    }
}
