/*
 * Formats an epoch-millisecond time with a fresh SimpleDateFormat in the default locale and time
 * zone.
 */
package com.ralvatia.tz001slide.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String formatTime(String format, long time) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(time));
    }
}
