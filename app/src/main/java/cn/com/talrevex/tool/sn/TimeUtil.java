package cn.com.talrevex.tool.sn;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats epoch milliseconds as yyyyMMdd HHmmss in the JVM default time zone.
 */
public class TimeUtil {

    public static String timestampToDateStr(Long timestamp){
        // A null timestamp throws NullPointerException when it is unboxed here.
        Date date = new Date(timestamp);
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        return dateFormat.format(date);
    }


}
