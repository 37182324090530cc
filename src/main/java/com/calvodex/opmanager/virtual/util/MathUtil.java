/*
 * Aggregates and divides numeric samples; max and min skip negative entries, while average and sum
 * clamp negative entries to zero in the caller's array before adding.
 */
package com.calvodex.opmanager.virtual.util;

import java.util.ArrayList;
import java.util.List;

public class MathUtil {
    
    /**
     * The result starts at 0, so {-1, 3, 7} gives 7, but an empty or all-negative array gives 0.
     */
    public static long max(long[] values){
        long result = 0;
        long max = Long.MIN_VALUE;
        for(int i=0, len = values.length; i<len ; i++){
            if(values[i]>=0 && values[i]> max){
                max = values[i];
                result = max;
            }
        }
        return result;
    }
    
    /**
     * Only non-negative entries compete: {5, -1, 2} gives 2, and if none qualify the initial 0 is
     * returned.
     */
    public static long min(long[] values){
        long result = 0;
        long min = Long.MAX_VALUE;
        for(int i=0, len = values.length; i<len ; i++){
            if(values[i]>=0 && values[i]< min){
                min = values[i];
                result = min;
            }
        }
        return result;
    }
    
    public static long average(long[] values){
        long sum = 0;
        for(int i=0, len = values.length; i<len ; i++){
            // Writes zero into the passed array, so the caller sees the change, and the clamped
            // entry still counts in the divisor: {4, -2, 8} gives 12 / 3 = 4.
            if(values[i]<0){
                values[i] = 0;
            }
            sum +=values[i];
        }
        // Checked after the loop, which does nothing on an empty array, so division by zero is
        // avoided.
        if(values.length == 0){
            return 0;
        }
        return sum/values.length;
    }
    
    public static long sum(long[] values){
        long sum = 0;
        for(int i=0, len = values.length; i<len ; i++){
            if(values[i]<0){
                values[i] = 0;
            }
            sum +=values[i];
        }
        return sum;
    }
    
    public static int divide(long x, int y) {
        // Rounds halves upward to the nearest int: 10 / 4 = 2.5 gives 3.
        int result = (int) Math.round((double) x / y);
        return result;
    }

    public static double divide(double x, double y) {
        double d = x / y;
        // Keeps two decimals: 2 / 3 = 0.6666... becomes 66.67, which rounds to 67 and then divides
        // back to 0.67.
        long rounded = Math.round(d * 100);
        d = (double) rounded / 100;
        return d;
    }

    public static List divide(List<Number> valList, double denominator){
        int size = valList.size();
        List newValList = new ArrayList(size);
        for(Number val: valList){
            // No rounding is applied here; the input list is left unchanged, and a new list of
            // Double is returned.
            double doubleVal = val.doubleValue()/denominator;
            newValList.add(doubleVal);
        }

        return newValList;

    }
}
