/*
 * Works out the run times of a schedule from its settings map, whose schedType is fixed at
 * construction. nextAfter picks the settings prefix for the type, then either builds the single
 * "once" moment or walks forward day by day from a start time. Each candidate is set to the
 * configured hour and minute and tested by matches, which reads day, month and week-number rules
 * through days, months and values. getNextSchedule applies this to the current time and throws
 * NoDataFoundException when nothing is found. scheduleTask hands the run to the ScheduleHandler
 * singleton.
 */
package com.adventnet.me.opmanager.server.ng.schedule;

import com.adventnet.me.opmanager.server.NoDataFoundException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * When a schedule runs, from its settings: schedType 1 once (onceDate, onceHour, onceMin), 2
 * daily from dailyStartDate, 3 weekly on weeklyDay, 4 monthly on monthlyDate, 5 monthly on the
 * monthlyWeekNum-th monthlyDay, 6 yearly on yearlyDate of yearlyMonth; each at its Hour and Min.
 * Dates are year-month-day; days are names (Sunday, ...) or numbers (1 Sunday to 7 Saturday);
 * months are names or numbers (1 January to 12 December); week number 5 is the last week.
 */
public class Schedule {

    /**
     * Indexed by schedType; index 0 is unused and types 4 and 5 are both named Monthly.
     */
    private static final String[] NAMES = {"", "Once", "Daily", "Weekly", "Monthly", "Monthly", "Yearly"};

    private final int schedType;
    private final Map settings;

    public Schedule(Map settings) {
        this.settings = settings;
        // A missing or non-numeric schedType makes parseInt throw, because a null becomes the text
        // "null".
        this.schedType = Integer.parseInt(String.valueOf(settings.get("schedType")).trim());
    }

    public int getSchedType() {
        return schedType;
    }

    public Map getSettings() {
        return settings;
    }

    public String toString() {
        // Types outside 1 to 6 are shown as "Once".
        return schedType > 0 && schedType < NAMES.length ? NAMES[schedType] : "Once";
    }

    /**
     * The next run after now (for a schedule that runs once, its one run, even when it is past).
     */
    public Date getNextSchedule(ScheduleTaskInput taskInput) throws NoDataFoundException {
        long next = nextAfter(System.currentTimeMillis());
        // Only the day-by-day scan returns -1; a "once" schedule always yields a time.
        if (next < 0) {
            throw new NoDataFoundException("The schedule " + (taskInput == null ? "" : taskInput.sched_id) + " does not run again");
        }
        return new Date(next);
    }

    /**
     * Runs the schedule's task at its next run (see ScheduleHandler).
     */
    public void scheduleTask(ScheduleTaskInput taskInput) {
        ScheduleHandler.getInstance().scheduleTask(taskInput);
    }

    /**
     * The first run after the time; for once, its run whatever the time; -1 when there is none.
     */
    long nextAfter(long time) {
        // Types 4, 5 and any unlisted type all read the monthlyHour and monthlyMin settings.
        String p = schedType == 1 ? "once" : schedType == 2 ? "daily" : schedType == 3 ? "weekly" : schedType == 6 ? "yearly" : "monthly";
        int hour = intOf(settings.get(p + "Hour"), 0);
        int min = intOf(settings.get(p + "Min"), 0);
        Calendar c = Calendar.getInstance();
        if (schedType == 1) {
            // Without an onceDate the calendar keeps today's date, so the run falls today at the
            // set hour and minute.
            setDate(c, settings.get("onceDate"));
            setTime(c, hour, min);
            return c.getTimeInMillis();
        }
        long start = time;
        if (schedType == 2 && settings.get("dailyStartDate") != null) {
            Calendar s = Calendar.getInstance();
            setDate(s, settings.get("dailyStartDate"));
            setTime(s, 0, 0);
            // Starting 1 ms before midnight of the start date lets that date itself qualify, since
            // candidates must be strictly after start.
            start = Math.max(time, s.getTimeInMillis() - 1);
        }
        c.setTimeInMillis(start);
        setTime(c, hour, min);
        // The scan covers 1495 days, over four years, after which -1 is returned.
        for (int i = 0; i < 366 * 4 + 31; i++) {
            // The strict comparison keeps a run at exactly the start time from being returned
            // again.
            if (c.getTimeInMillis() > start && matches(c)) {
                return c.getTimeInMillis();
            }
            c.add(Calendar.DATE, 1);
            // Resets the time of day after each one-day step, so every candidate sits at the
            // configured hour and minute.
            setTime(c, hour, min);
        }
        return -1;
    }

    private boolean matches(Calendar c) {
        switch (schedType) {
        case 2:
            return true;
        case 3:
            return days("weeklyDay").contains(Integer.valueOf(c.get(Calendar.DAY_OF_WEEK)));
        case 4:
            // The day is capped at the month's last day: monthlyDate 31 runs on the 30th of a
            // 30-day month.
            return c.get(Calendar.DATE) == Math.min(intOf(settings.get("monthlyDate"), 1), c.getActualMaximum(Calendar.DATE));
        case 5: {
            if (!days("monthlyDay").contains(Integer.valueOf(c.get(Calendar.DAY_OF_WEEK)))) {
                return false;
            }
            int weekNum = intOf(settings.get("monthlyWeekNum"), 1);
            // Counts which occurrence of its weekday the date is: the 15th gives (15-1)/7+1 = 3.
            int nth = (c.get(Calendar.DATE) - 1) / 7 + 1;
            // A date is in the last week when a week later leaves the month: the 25th of a 31-day
            // month gives 32 > 31.
            boolean last = c.get(Calendar.DATE) + 7 > c.getActualMaximum(Calendar.DATE);
            return weekNum >= 5 ? last : nth == weekNum;
        }
        case 6:
            // Compares with Calendar.MONTH, which counts from 0, the scale months() returns.
            return months().contains(Integer.valueOf(c.get(Calendar.MONTH))) && c.get(Calendar.DATE) == Math.min(intOf(settings.get("yearlyDate"), 1), c.getActualMaximum(Calendar.DATE));
        default:
            return false;
        }
    }

    private List<Integer> days(String key) {
        List<Integer> days = new ArrayList<Integer>();
        String[] dayNames = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        for (String v : values(key)) {
            String d = v.trim().toLowerCase(Locale.ENGLISH);
            if (d.matches("\\d+")) {
                int n = Integer.parseInt(d);
                // Numbers are taken as Calendar weekdays, 1 Sunday to 7 Saturday, with 0 also
                // meaning Sunday.
                days.add(Integer.valueOf(n == 0 ? Calendar.SUNDAY : n));
                continue;
            }
            for (int i = 0; i < dayNames.length; i++) {
                // Names match by their first three letters, so "Tuesday" and "tue" both give 3.
                if (d.startsWith(dayNames[i])) {
                    days.add(Integer.valueOf(i + 1));
                }
            }
        }
        return days;
    }

    private List<Integer> months() {
        List<Integer> months = new ArrayList<Integer>();
        String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
        for (String v : values("yearlyMonth")) {
            String m = v.trim().toLowerCase(Locale.ENGLISH);
            if (m.matches("\\d+")) {
                int n = Integer.parseInt(m);
                // Month numbers 1 to 12 become 0 to 11; 0 is kept as January.
                months.add(Integer.valueOf(n == 0 ? 0 : n - 1));
                continue;
            }
            for (int i = 0; i < monthNames.length; i++) {
                if (m.startsWith(monthNames[i])) {
                    months.add(Integer.valueOf(i));
                }
            }
        }
        return months;
    }

    private List<String> values(String key) {
        List<String> list = new ArrayList<String>();
        Object v = settings.get(key);
        // A setting is either a String array or one comma-separated text.
        if (v instanceof String[]) {
            for (String s : (String[]) v) {
                list.add(s);
            }
        } else if (v != null) {
            for (String s : v.toString().split(",")) {
                list.add(s);
            }
        }
        return list;
    }

    private static void setDate(Calendar c, Object date) {
        if (date == null) {
            return;
        }
        // Accepts "-" or "/" between year, month and day; any other shape leaves the date
        // unchanged.
        String[] parts = date.toString().trim().split("[-/]");
        if (parts.length == 3) {
            c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
    }

    private static void setTime(Calendar c, int hour, int min) {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static int intOf(Object o, int dflt) {
        if (o == null) {
            return dflt;
        }
        try {
            // Text that is not an integer falls back to the default rather than failing.
            return Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException nfe) {
            return dflt;
        }
    }
}
