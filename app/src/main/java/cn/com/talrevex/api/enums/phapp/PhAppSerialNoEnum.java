/*
 * Two serial-number ranges, each with a Redis key prefix and a starting number. A lookup from
 * prefix to constant is built once, when the class loads.
 */
package cn.com.talrevex.api.enums.phapp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 普惠请求流水号号段：每日从 startSerialNo 往下递减取号，key 为当日计数的 Redis 键前缀
 */
public enum PhAppSerialNoEnum {
    /** 虚拟商品请求号段 */
    VIRTUAL("puhui_serial_no_virtual_", 100000000L),
    /** 备用号段：当日号段用尽或非生产环境时使用 */
    BACKUPS("puhui_serial_no_backups_", 90000000L);

    /**
     * Keyed by the prefix string returned by getKey. An unknown prefix gives null.
     */
    public static final Map<String, PhAppSerialNoEnum> SERIAL_NO__MAP;

    static {
        Map<String, PhAppSerialNoEnum> map = new HashMap<>();
        for (PhAppSerialNoEnum e : values()) {
            map.put(e.getKey(), e);
        }
        // The two prefixes are distinct, so each constant appears exactly once. The unmodifiable
        // wrapper rejects puts and removes from callers.
        SERIAL_NO__MAP = Collections.unmodifiableMap(map);
    }

    private final String key;
    private final Long startSerialNo;

    PhAppSerialNoEnum(String key, Long startSerialNo) {
        this.key = key;
        this.startSerialNo = startSerialNo;
    }

    public String getKey() {
        return key;
    }

    public Long getStartSerialNo() {
        return startSerialNo;
    }
}
