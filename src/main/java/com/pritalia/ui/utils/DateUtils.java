/*
 * Formats a millisecond epoch timestamp as text with the caller's DateFormat.
 */
package com.pritalia.ui.utils;

import java.text.DateFormat;
import java.util.Date;

public class DateUtils {

    public static String getReadableTime(long time, DateFormat dateFormat) {
        return dateFormat.format(new Date(time));
    }
}
