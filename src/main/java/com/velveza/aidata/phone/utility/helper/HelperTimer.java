package com.velveza.aidata.phone.utility.helper;

import android.content.Context;

import com.velveza.aidata.phone.enumeration.EnumMember;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the lists show them: "yyyy-MM-dd HH:mm", which also sorts as text.
 */
public class HelperTimer {
    private static final String APP_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String SHARE_LINK_DATE = "MM-dd-yyyy";

    public static String parseToAppFormat(long time) {
        return new SimpleDateFormat(APP_FORMAT, Locale.US).format(new Date(time));
    }

    /** A time sent as epoch digits (seconds or milliseconds) is shown in the app's format; other text as it is. */
    public static String unifiedTimeStamp(Context context, String time, EnumMember.Type type) {
        if (time == null || !time.matches("\\d{1,15}")) return time;
        long value = Long.parseLong(time);
        return parseToAppFormat(value < 100000000000L ? value * 1000 : value);
    }

    /** The layout of a share link's end date: the picked day, then hour and minute. */
    public static String getShareLinkFormat() {
        return SHARE_LINK_DATE + "-HH-mm";
    }

    /** Today, as the share link screen shows and parses its end date. */
    public static String getShareLinkFormatDate() {
        return new SimpleDateFormat(SHARE_LINK_DATE, Locale.US).format(new Date());
    }
}
