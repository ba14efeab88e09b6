package com.renriza.mobilesdk;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes ISO-8601 date-times such as "2024-05-01T12:30:00Z",
 * "2024-05-01T12:30:00.250+02:00" or "2024-05-01T12:30:00-0500". Dates are written in UTC.
 */
public class ISO8601DateFormat {

    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private ISO8601DateFormat() {
    }

    /**
     * Returns null for null or unparsable text. Surrounding whitespace and double quotes are
     * ignored, so a date that was JSON-encoded twice still reads. Text without a zone is read as
     * UTC.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }

        String value = text.trim();
        while (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }

        Matcher m = ISO_8601.matcher(value);
        if (!m.matches()) {
            return null;
        }

        try {
            Calendar calendar = new GregorianCalendar(zoneOf(m.group(8)), Locale.US);
            calendar.setLenient(false);
            calendar.clear();
            calendar.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
            calendar.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            calendar.set(Calendar.SECOND, m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);

            int millis = 0;
            String fraction = m.group(7);
            if (fraction != null) {
                // Only the first three digits count; finer precision is dropped.
                String ms = (fraction + "00").substring(0, 3);
                millis = Integer.parseInt(ms);
            }
            calendar.set(Calendar.MILLISECOND, millis);

            return calendar.getTime();
        } catch (Exception e) {
            // Out-of-range fields, e.g. month 13, are rejected by the non-lenient calendar.
            return null;
        }
    }

    /**
     * Formats as UTC with milliseconds, e.g. "2024-05-01T10:30:00.000Z". Null gives null.
     */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }

        Calendar calendar = new GregorianCalendar(UTC, Locale.US);
        calendar.setTime(date);
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }

    private static TimeZone zoneOf(String designator) {
        if (designator == null || designator.equals("Z")) {
            return UTC;
        }

        String digits = designator.substring(1).replace(":", "");
        String hours = digits.substring(0, 2);
        String minutes = digits.length() >= 4 ? digits.substring(2, 4) : "00";
        return TimeZone.getTimeZone("GMT" + designator.charAt(0) + hours + ":" + minutes);
    }
}
