/*
 * Builds numeric codes one digit at a time from the per-thread random source, so concurrent
 * callers never share a generator.
 */
package cn.com.talrevex.api.tools;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机码
 */
public final class RandomCodeUtil {

    private RandomCodeUtil() {
    }

    /**
     * 指定位数的随机数字串，可以 0 开头
     */
    public static String getNumCode(int length) {
        // A negative length throws here, and a length of 0 returns an empty string.
        StringBuilder code = new StringBuilder(length);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }
}
