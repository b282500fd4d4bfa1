// Stand-in for the maker's number utility (wolf utils, not served by any registry): the members its
// callers use.
package cn.com.talrevex.wolf.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    /** text as a long, or defaultValue when it is null or not a number. */
    public static long parseLong(String text, long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
