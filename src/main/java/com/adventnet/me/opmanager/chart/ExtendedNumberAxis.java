package com.adventnet.me.opmanager.chart;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.jfree.chart.axis.NumberAxis;

/**
 * A value axis whose tick labels shorten large numbers: 1500 is shown as 1.5K, 2500000 as 2.5M,
 * 3000000000 as 3G.
 */
public class ExtendedNumberAxis extends NumberAxis {

    private static final long serialVersionUID = 1L;

    public ExtendedNumberAxis() {
        this(null);
    }

    public ExtendedNumberAxis(String label) {
        super(label);
        // Every tick label goes through ShortNumberFormat, whatever format the axis would pick
        // itself.
        setNumberFormatOverride(new ShortNumberFormat());
    }

    /** Formats a number with the K, M or G suffix of its size, up to two decimals. */
    static class ShortNumberFormat extends NumberFormat {

        private static final long serialVersionUID = 1L;

        private final DecimalFormat decimal = new DecimalFormat("#.##");

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            // The size test uses the absolute value, so negatives shorten too: -1500 gives -1.5K.
            double abs = Math.abs(number);
            // Tests run largest first so each number takes the biggest suffix it reaches: 2500000
            // is 2.5M, not 2500K.
            if (abs >= 1e9) {
                return toAppendTo.append(decimal.format(number / 1e9)).append("G");
            }
            if (abs >= 1e6) {
                return toAppendTo.append(decimal.format(number / 1e6)).append("M");
            }
            if (abs >= 1e3) {
                return toAppendTo.append(decimal.format(number / 1e3)).append("K");
            }
            return toAppendTo.append(decimal.format(number));
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            return format((double) number, toAppendTo, pos);
        }

        /**
         * Parses plain numbers; on 1.5K parsing stops before the K, giving 1.5.
         */
        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            return decimal.parse(source, parsePosition);
        }
    }
}
