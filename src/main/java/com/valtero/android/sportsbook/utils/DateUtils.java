/*
 * Counts whole days between two dates: 86,400,000 ms per day, truncated, so 36 hours gives 1.
 */
package com.valtero.android.sportsbook.utils;

import java.util.Date;

public class DateUtils {
    
    public static long getDaysBetween(Date initial, Date ending) {
        return (ending.getTime() - initial.getTime()) / (1000 * 60 * 60 * 24);
    }
}
