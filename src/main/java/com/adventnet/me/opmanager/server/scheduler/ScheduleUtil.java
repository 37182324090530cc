package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * When a schedule runs next. A calendar schedule (CS_REPEAT_FREQUENCY OnceOnly, Daily, Weekly,
 * Monthly or Yearly) runs at CS_TIME_OF_DAY (seconds after midnight) on the days its other
 * columns give: CS_DAY_OF_WEEK (Calendar day numbers, comma separated), CS_DATE_OF_MONTH,
 * CS_MONTH_OF_YEAR (0 to 11) and CS_YEAR_OF_DECADE (the year). A periodic schedule runs every
 * PS_TIME_PERIOD seconds.
 */
public class ScheduleUtil {

    /**
     * The next run after the given time (after now when it is -1); -1 when the schedule does not
     * run again. afterRun asks for a run strictly later than the given time.
     */
    public static Long calculateNextScheduleTime(DataObject schedule, Long from, boolean afterRun) {
        long now = System.currentTimeMillis();
        // A null or negative from means now.
        long base = from == null || from.longValue() < 0 ? now : from.longValue();
        Row cal = schedule.getFirstRow("CalendarSchedule");
        if (cal == null) {
            // An OPMSchedule row may hold both kinds of column; the calendar check comes first, so
            // it wins.
            cal = schedule.getFirstRow("OPMSchedule");
        }
        Row periodic = schedule.getFirstRow("PeriodicSchedule");
        if (periodic == null) {
            periodic = schedule.getFirstRow("OPMSchedule");
        }
        if (cal != null && cal.get("CS_REPEAT_FREQUENCY") != null) {
            // Strict unless from is negative and afterRun is false. Only then does a run exactly
            // at now count.
            return Long.valueOf(nextCalendarTime(cal, base, afterRun || from == null || from.longValue() >= 0));
        }
        if (periodic != null && periodic.get("PS_TIME_PERIOD") != null) {
            long period = ((Number) periodic.get("PS_TIME_PERIOD")).longValue() * 1000L;
            long start = toMillis(periodic.get("PS_START_DATE"), base);
            if (start > base) {
                return Long.valueOf(start);
            }
            // The +1 makes periodic runs always strictly later than base. E.g. start 1000, period
            // 60000, base 130000: steps = 129000 / 60000 + 1 = 3, next = 181000.
            long steps = (base - start) / period + 1;
            return Long.valueOf(start + steps * period);
        }
        return Long.valueOf(-1);
    }

    private static long nextCalendarTime(Row cal, long base, boolean strictlyAfter) {
        String freq = String.valueOf(cal.get("CS_REPEAT_FREQUENCY"));
        int timeOfDay = intOf(cal.get("CS_TIME_OF_DAY"), 0);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(base);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding rather than setting lets the seconds roll over, e.g. 32400 gives 09:00 on the day
        // of base. The scan starts on that day, so a later time today still counts.
        c.add(Calendar.SECOND, timeOfDay);

        if (freq.startsWith("Once")) {
            // Missing fields fall back to the date of base; a once-only time already past gives
            // -1.
            c.set(Calendar.YEAR, intOf(cal.get("CS_YEAR_OF_DECADE"), c.get(Calendar.YEAR)));
            c.set(Calendar.MONTH, intOf(cal.get("CS_MONTH_OF_YEAR"), c.get(Calendar.MONTH)));
            c.set(Calendar.DATE, intOf(cal.get("CS_DATE_OF_MONTH"), c.get(Calendar.DATE)));
            long t = c.getTimeInMillis();
            return t > base || (!strictlyAfter && t == base) ? t : -1;
        }
        // Up to a few years of days are looked at; a schedule that matches no day gives -1.
        for (int i = 0; i < 366 * 5; i++) {
            long t = c.getTimeInMillis();
            if ((t > base || (!strictlyAfter && t == base)) && dayMatches(freq, cal, c)) {
                return t;
            }
            c.add(Calendar.DATE, 1);
        }
        return -1;
    }

    private static boolean dayMatches(String freq, Row cal, Calendar c) {
        if (freq.equalsIgnoreCase("Daily")) {
            return true;
        }
        if (freq.equalsIgnoreCase("Weekly")) {
            Object days = cal.get("CS_DAY_OF_WEEK");
            // No days listed matches every day.
            if (days == null) {
                return true;
            }
            for (String d : days.toString().split(",")) {
                // Blank entries are skipped; an entry that is not a number throws
                // NumberFormatException.
                if (!d.trim().isEmpty() && Integer.parseInt(d.trim()) == c.get(Calendar.DAY_OF_WEEK)) {
                    return true;
                }
            }
            return false;
        }
        if (freq.equalsIgnoreCase("Monthly")) {
            int date = intOf(cal.get("CS_DATE_OF_MONTH"), 1);
            int last = c.getActualMaximum(Calendar.DATE);
            // A date past the month's end runs on its last day, e.g. 31 runs on 30 April and on 28
            // or 29 February.
            return c.get(Calendar.DATE) == Math.min(date, last);
        }
        if (freq.equalsIgnoreCase("Yearly")) {
            // No clamping here, so 29 February matches only in leap years within the scanned span.
            return c.get(Calendar.MONTH) == intOf(cal.get("CS_MONTH_OF_YEAR"), 0) && c.get(Calendar.DATE) == intOf(cal.get("CS_DATE_OF_MONTH"), 1);
        }
        // An unknown frequency matches no day, so its next time is -1.
        return false;
    }

    private static int intOf(Object o, int dflt) {
        if (o instanceof Number) {
            // Fractions are truncated by intValue.
            return ((Number) o).intValue();
        }
        if (o == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException nfe) {
            return dflt;
        }
    }

    private static long toMillis(Object o, long dflt) {
        if (o instanceof Timestamp) {
            return ((Timestamp) o).getTime();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        // Other types, such as strings, fall back to dflt.
        return dflt;
    }
}
