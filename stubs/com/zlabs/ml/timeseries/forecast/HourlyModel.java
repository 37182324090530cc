/* Part of the stand-in for the ML library's time-series forecast: the plain model it fits to hourly
 * data: a least-squares line over time (commons-math3), and when the data spans two days or more, an
 * offset for each hour of the day fitted together with the line. */
package com.zlabs.ml.timeseries.forecast;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zlabs.ml.wrapper.exception.MLException;

class HourlyModel {

    private static final long HOUR = 3600000L;

    double intercept;
    double slope;
    long origin;
    double[] season = new double[24];

    /** The latest window points, by time. */
    private static List<long[]> window(List<Long> timestamps, List<Double> values, ForecastParameters p) throws MLException {
        if (timestamps == null || values == null || timestamps.size() != values.size()) {
            throw new MLException("Timestamps and values do not match");
        }
        List<long[]> idx = new ArrayList<>();
        for (int i = 0; i < timestamps.size(); i++) {
            if (timestamps.get(i) != null && values.get(i) != null && !values.get(i).isNaN()) {
                idx.add(new long[] {timestamps.get(i), i});
            }
        }
        idx.sort((a, b) -> Long.compare(a[0], b[0]));
        int from = Math.max(0, idx.size() - Math.max(1, p.getWindow()));
        return idx.subList(from, idx.size());
    }

    private static int hourOfDay(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).getHour();
    }

    private double hours(long millis) {
        return (millis - origin) / (double) HOUR;
    }

    /** Fits line and hourly profile to the data. */
    static HourlyModel fit(List<Long> timestamps, List<Double> values, ForecastParameters p) throws MLException {
        List<long[]> pts = window(timestamps, values, p);
        if (pts.size() < 2) {
            throw new MLException("At least two data points are needed to forecast");
        }
        HourlyModel m = new HourlyModel();
        m.origin = pts.get(0)[0];
        SimpleRegression reg = new SimpleRegression();
        double sum = 0;
        for (long[] pt : pts) {
            reg.addData(m.hours(pt[0]), values.get((int) pt[1]));
            sum += values.get((int) pt[1]);
        }
        m.intercept = reg.getIntercept();
        m.slope = reg.getSlope();
        if (Double.isNaN(m.intercept) || Double.isNaN(m.slope)) {
            // all points at one time: a flat line at their mean
            m.intercept = sum / pts.size();
            m.slope = 0;
        }
        long span = pts.get(pts.size() - 1)[0] - pts.get(0)[0];
        if (span >= 48 * HOUR) {
            m.fitSeason(pts, values);
        }
        return m;
    }

    /** Refits line and hour-of-day offsets together: least squares on time and one 0/1 column per
     *  hour of the day seen (the first hour seen is the base). Hours never seen get the mean offset. */
    private void fitSeason(List<long[]> pts, List<Double> values) {
        boolean[] seen = new boolean[24];
        for (long[] pt : pts) {
            seen[hourOfDay(pt[0])] = true;
        }
        List<Integer> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            if (seen[h]) {
                hours.add(h);
            }
        }
        double[] y = new double[pts.size()];
        double[][] x = new double[pts.size()][hours.size()];
        for (int i = 0; i < pts.size(); i++) {
            long[] pt = pts.get(i);
            y[i] = values.get((int) pt[1]);
            x[i][0] = hours(pt[0]);
            int col = hours.indexOf(hourOfDay(pt[0]));
            if (col > 0) {
                x[i][col] = 1;
            }
        }
        try {
            OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
            ols.newSampleData(y, x);
            double[] b = ols.estimateRegressionParameters();
            double[] s = new double[24];
            double mean = 0;
            for (int c = 0; c < hours.size(); c++) {
                s[hours.get(c)] = c == 0 ? 0 : b[c + 1];
                mean += s[hours.get(c)];
            }
            mean /= hours.size();
            for (int h = 0; h < 24; h++) {
                season[h] = seen[h] ? s[h] - mean : 0;
            }
            intercept = b[0] + mean;
            slope = b[1];
        } catch (RuntimeException e) {
            // too few points for every hour: keep the plain line
        }
    }

    /** Keeps the slope and hourly profile and moves the line to the level of the new data. */
    void refit(List<Long> timestamps, List<Double> values, ForecastParameters p) throws MLException {
        List<long[]> pts = window(timestamps, values, p);
        if (pts.isEmpty()) {
            throw new MLException("No data points to forecast from");
        }
        double shift = 0;
        for (long[] pt : pts) {
            shift += values.get((int) pt[1]) - predict(pt[0]);
        }
        intercept += shift / pts.size();
    }

    double predict(long millis) {
        return intercept + slope * hours(millis) + season[hourOfDay(millis)];
    }

    /** The next p.getForecast() hours after the last timestamp given. */
    Forecast forecast(List<Long> timestamps, ForecastParameters p) {
        long last = Long.MIN_VALUE;
        for (Long t : timestamps) {
            if (t != null && t > last) {
                last = t;
            }
        }
        long hourStart = last - Math.floorMod(last, HOUR);
        JSONObject res = new JSONObject();
        for (int k = 1; k <= p.getForecast(); k++) {
            long t = hourStart + k * HOUR;
            double v = predict(t);
            if (p.isSuppressNegatives() || p.isAsPercentage()) {
                v = Math.max(0, v);
            }
            if (p.isAsPercentage()) {
                v = Math.min(100, v);
            }
            if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                res.put(String.valueOf(t), v);
            }
        }
        return new Forecast(res);
    }

    JSONObject toJSON() {
        return new JSONObject().put("intercept", intercept).put("slope", slope).put("origin", origin).put("season", new JSONArray(season));
    }

    static HourlyModel fromJSON(JSONObject o) {
        HourlyModel m = new HourlyModel();
        m.intercept = o.getDouble("intercept");
        m.slope = o.getDouble("slope");
        m.origin = o.getLong("origin");
        JSONArray s = o.getJSONArray("season");
        for (int h = 0; h < 24 && h < s.length(); h++) {
            m.season[h] = s.getDouble(h);
        }
        return m;
    }
}
