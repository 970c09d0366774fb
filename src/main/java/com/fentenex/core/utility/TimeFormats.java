package com.fentenex.core.utility;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's time format, for example "2021-03-05T14:07:09": an ISO-8601 local date-time with
 * no zone. The server keeps its times in UTC, so the app writes new times with FORMATTERUTC, and
 * the screens parse server times with FORMATTERX (as wall-clock fields, shifted by the device
 * zone afterwards) or FORMATTERXUTC (straight to epoch milliseconds).
 */
public class TimeFormats {

    public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Writes and reads the pattern in the device's time zone.
     */
    public static final SimpleDateFormat FORMATTER = new SimpleDateFormat(PATTERN, Locale.US);

    /**
     * Writes and reads the pattern in UTC.
     */
    public static final SimpleDateFormat FORMATTERUTC = new SimpleDateFormat(PATTERN, Locale.US);

    /**
     * Parses server times in the device's time zone. A date alone ("2021-03-05") and a time with
     * fractional seconds ("2021-03-05T14:07:09.123") are accepted too.
     */
    public static final DateTimeFormatter FORMATTERX = ISODateTimeFormat.localDateOptionalTimeParser();

    /**
     * Parses the same texts as FORMATTERX, taking them as UTC.
     */
    public static final DateTimeFormatter FORMATTERXUTC = FORMATTERX.withZoneUTC();

    static {
        FORMATTERUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
