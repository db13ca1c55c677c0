/*
 * Formats a Date with the given pattern, using a new SimpleDateFormat for each call so that no
 * formatter is shared.
 */
package com.zentaro.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    public static String getFormatTimeStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
