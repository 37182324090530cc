/* Stand-in for the storage add-on's report arithmetic: day bounds, growth rates and projections. */
package com.me.opstor.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

public class SANReportUtil {
    /** The first and the last millisecond of the day that holds the time. */
    public static long[] findDayStartAndEndTimeInMillis(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return new long[] {start, cal.getTimeInMillis() - 1};
    }

    /** Growth from past to present in percent of past; 0 when past is 0. */
    public static float findPercentGrowthRate(BigInteger present, BigInteger past) {
        if (past.signum() == 0) {
            return 0f;
        }
        return present.subtract(past).floatValue() * 100f / past.floatValue();
    }

    /** The growth spread over the days; 0 for no days. */
    public static double findGrowthRatePerDay(double present, double past, int days) {
        return days <= 0 ? 0D : (present - past) / days;
    }

    /** present + ratePerDay * days. */
    public static BigInteger projectUtilizationAtRateAfterDays(BigInteger present, double ratePerDay, int days) {
        return new BigDecimal(present).add(BigDecimal.valueOf(ratePerDay * days)).toBigInteger();
    }
}
