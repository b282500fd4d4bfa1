/*
 * Static helpers that move a date forward to the last day of its month, or to the Sunday that ends
 * its week.
 */
package cn.com.talrevex.biz.tool.talrevex.client;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

public final class DateUtil {

    private DateUtil(){

    }

    public static LocalDate getLastDayOfMonth(LocalDate input) {
         return input.withDayOfMonth(input.lengthOfMonth());
    }

    public static LocalDate getLastDayOfWeek(LocalDate input) {
        // A date that is already a Sunday comes back unchanged.
        return input.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
    }

}
