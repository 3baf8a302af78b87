package com.pelvatix.unity.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is used to create a specific date format. Currently formatter type
 * is set to MMM dd-hh:mma.
 * 
 * 
 */

public class DateFormatter {
    /**
     * One shared formatter is reused by every call.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("MMM dd-hh:mma", Locale.getDefault());

    public static String dateTime2Line(long time) {
        return dateTime2Line(new Date(time));
    }

    public static String dateTime2Line(Date date) {
        // For example, the output "Mar 05-03:07PM" becomes "Mar 05" on one line and "03:07pm" on
        // the next.
        return formatter.format(date).replace("-", "\n").replace("AM", "am").replace("PM", "pm");
    }
}
