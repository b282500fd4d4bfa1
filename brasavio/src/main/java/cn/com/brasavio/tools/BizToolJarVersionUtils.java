package cn.com.brasavio.tools;

import java.util.regex.Pattern;

/**
 * jar 版本号比较
 */
public final class BizToolJarVersionUtils {

    /**
     * Dot-separated numbers, e.g. 1.2.10; a suffix after '-' (1.2.10-SNAPSHOT) is not compared.
     */
    private static final Pattern VERSION = Pattern.compile("\\d{1,9}(\\.\\d{1,9})*");

    private BizToolJarVersionUtils() {

    }

    /**
     * Whether current is equal to or higher than base, number by number (a missing number counts as 0);
     * null when either is not such a version.
     */
    public static Boolean isJarVersionEqualOrGreaterThan(String current, String base) {
        int[] cur = parse(current);
        int[] min = parse(base);
        if (cur == null || min == null) {
            return null;
        }
        for (int i = 0; i < Math.max(cur.length, min.length); i++) {
            int c = i < cur.length ? cur[i] : 0;
            int b = i < min.length ? min[i] : 0;
            if (c != b) {
                return c > b;
            }
        }
        return true;
    }

    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        String numbers = version.trim();
        int dash = numbers.indexOf('-');
        if (dash >= 0) {
            numbers = numbers.substring(0, dash);
        }
        if (!VERSION.matcher(numbers).matches()) {
            return null;
        }
        String[] parts = numbers.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }
}
