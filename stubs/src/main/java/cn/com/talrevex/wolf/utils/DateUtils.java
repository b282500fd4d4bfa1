// Stand-in for the maker's date utility (wolf utils, not served by any registry): the members its
// callers use, in the system time zone.
package cn.com.talrevex.wolf.utils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class DateUtils {

    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private DateUtils() {
    }

    /** date as yyyy-MM-dd HH:mm:ss. */
    public static String getSecondStr(Date date) {
        return SECOND.format(toLocal(date));
    }

    /** date as yyyy-MM-dd. */
    public static String getDayStr(Date date) {
        return DAY.format(toLocal(date));
    }

    /** Seconds from now to the next midnight. */
    public static long getToTomorrowSeconds() {
        LocalDateTime now = LocalDateTime.now();
        return Duration.between(now, LocalDate.now().plusDays(1).atStartOfDay()).getSeconds();
    }

    private static LocalDateTime toLocal(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
