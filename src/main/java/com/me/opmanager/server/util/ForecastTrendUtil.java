package com.me.opmanager.server.util;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.zlabs.ml.timeseries.forecast.Forecast;
import com.zlabs.ml.timeseries.forecast.ForecastHandler;
import com.zlabs.ml.timeseries.forecast.ForecastParameters;
import com.zlabs.ml.wrapper.conf.MLConf;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ForecastTrendUtil {
    private static ForecastTrendUtil forecastTrendUtil =null;
    private static boolean isMLInitialized=false;
    /**
     * Pattern "0" with English symbols formats values as whole numbers with a '.'-free,
     * locale-independent result, so Double.parseDouble can read it back.
     */
    private DecimalFormat df = new DecimalFormat("0",DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    // Length of the training window: 16 days in milliseconds
    private static final long TWO_WEEKS = 1382400000L;

    /**
     * If MLConf.init fails, isMLInitialized stays false and every forecast call returns an empty
     * map instead of throwing.
     */
    private ForecastTrendUtil() {
        try{
            df.setMaximumFractionDigits(0);
            MLConf.init(PureUtils.rootDir + File.separator + "MLModels",false,PureUtils.rootDir + File.separator + "MLModels");
            isMLInitialized=true;
        }catch (MLException e){
            OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception while initializing MLConfigurations",e);
        }

    }
    /**
     * Lazily creates a single shared instance; the ML configuration is initialised once, on first
     * use.
     */
    public static ForecastTrendUtil getInstance(){
        if(forecastTrendUtil == null){
            forecastTrendUtil = new ForecastTrendUtil();
        }
        return forecastTrendUtil;
    }

    /**
     * Returns an empty map when forecasting is unavailable. It returns a map with an "error" key
     * on bad input or when there is too little data. On success it holds the forecast points and,
     * when the range starts in the past, the collected points as well.
     */
    public Map<String,Object> forecast(String userName, String moid, Long pollID,  String probeID, String siteID, String period,
                                       String fromTime, String toTime){
        Map<String, Object> toRet = new HashMap<>();
        if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
            return toRet;
        }
        if(!isMLInitialized) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
            return toRet;
        }
        Long site=null;
        // "Select" and "NA" are placeholder values meaning no site, so the site filter is left
        // null.
        if(siteID!=null&&!"Select".equals(siteID)&&!"NA".equals(siteID)) {
            site = Long.valueOf(siteID);
        }
        Map<String,Object> pdProps=getPDProps(moid, pollID, site, userName, probeID);
        if(pdProps==null){
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No such PD exist in DB "+moid+"\t"+pollID);
            toRet.put("error","invalid input");
            return toRet;
        }
        Long pollid=(Long) pdProps.get("id");
        String unit=(String)pdProps.get("unit");
        Integer numericType=(Integer) pdProps.get("numericType");

        // Holds [start, end, hours to forecast]. An unrecognised period yields an empty list, so
        // get(0) throws here; the monitor-based overload checks for that case first.
        List<Long> time=getStartAndEndDate(period, fromTime, toTime);
       long startTime=time.get(0);
       long endTime=time.get(1);
       toRet.put("startTime",startTime);
       toRet.put("endTime",endTime);
       toRet.put("numericType",numericType);
       // One point per hour, because training data comes from the hourly stats tables.
       long pointsToForecast=time.get(2);
       long currentTime=ZonedDateTime.now().toInstant().toEpochMilli();
        long forecastStartTime=0;
        // 14 × 24 + 4 = 340 points is the upper bound; "Next_14_days" asks for 336 and fits.
        if(pointsToForecast>(14*24)+4) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::Forecasting for more than 14 days is not supported as of now " + pointsToForecast);
            toRet.put("error","invalid time period");
            return toRet;
        }
        // Zero or negative counts occur when "Today" has under an hour left (toHours truncates) or
        // when a custom end time is already past.
        if(pointsToForecast<1||pointsToForecast>(14*24)+4) {
            toRet.put("error","invalid time period");
            return toRet;
        }
        // Training always uses the last 16 days up to now, whatever display range was requested.
        forecastStartTime=currentTime-TWO_WEEKS;
        List<List<Object>> forecastedValues=getForecastedValue(forecastStartTime,currentTime,pollid,pointsToForecast, numericType);
        if(forecastedValues==null){
            toRet.put("error","insufficientdata to forecast");
            return toRet;
        }

        toRet.put("forecastedValues",forecastedValues);
        toRet.put("expectedDisplay",NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
        toRet.put("yAxis",NmsUtil.GetString(unit));
        toRet.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
        OpManagerLogger.printLog(4,"DataCollected value to display taken from " + new Date(startTime) + " to "+new Date(currentTime));
        // Past data is shown only for ranges that begin before now, such as "Today", "This_Week"
        // or a custom start in the past.
        if(startTime<currentTime) {
            List<List<Object>> datacollectedValues = getDataCollectedValue(startTime, currentTime,pollid,numericType);
            toRet.put("datacollectedValues", datacollectedValues);
            toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
            if(datacollectedValues!=null && !datacollectedValues.isEmpty()) {
              // Prepending the last collected point makes the forecast line start where the
              // collected line ends, so the chart has no gap.
              forecastedValues.add(0,datacollectedValues.get(datacollectedValues.size()-1));
            }

        }

        return toRet;
    }
    //Monitor based call
    public Map<String,Object> forecast(String userName, String deviceName, String policyName, String index, String period){
        Map<String, Object> toRet = new HashMap<>();
        if(!isMLInitialized) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
            return toRet;
        }
        Map<String,Object> pdProps=getPDProps(deviceName, policyName, index, userName);
        if(pdProps==null){
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No such PD exist in DB "+deviceName+"\t"+policyName+"\t"+index);
            return toRet;
        }
        Long pollid=(Long) pdProps.get("id");
        String unit=(String)pdProps.get("unit");
        Integer numericType=(Integer) pdProps.get("numericType");

        // No custom range here, so a "custom" period would fail to parse the null times.
        List<Long> time=getStartAndEndDate(period, null, null);
        if(time==null || time.isEmpty()){
            return toRet;
        }
        long startTime=time.get(0);
        long endTime=time.get(1);
        long pointsToForecast=time.get(2);
        toRet.put("startTime",startTime);
        toRet.put("endTime",endTime);
        toRet.put("numericType",numericType);
        long currentTime=ZonedDateTime.now().toInstant().toEpochMilli();
        long forecastStartTime=0;
        if(pointsToForecast>(14*24)+4) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::Forecasting for more than 14 days is not supported as of now " + pointsToForecast);
            toRet.put("error","invalid time period");
            return toRet;
        }
        if(pointsToForecast<1||pointsToForecast>(14*24)+4) {
            toRet.put("error","invalid time period");
            return toRet;
        }
        forecastStartTime=currentTime-TWO_WEEKS;
        OpManagerLogger.printLog(4,"Training data taken from " + new Date(forecastStartTime) + " to "+new Date(currentTime));
        List<List<Object>> forecastedValues=getForecastedValue(forecastStartTime,currentTime,pollid,pointsToForecast, numericType);
        if(forecastedValues==null){
            toRet.put("error","insufficientdata to forecast");
            return toRet;
        }

        toRet.put("forecastedValues",forecastedValues);
        toRet.put("expectedDisplay",NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
        toRet.put("yAxis",NmsUtil.GetString(unit));
        toRet.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
        OpManagerLogger.printLog(4,"DataCollected value to display taken from " + new Date(startTime) + " to "+new Date(currentTime));
        if(startTime<currentTime) {
            List<List<Object>> datacollectedValues = getDataCollectedValue(startTime, currentTime,pollid,numericType);
            toRet.put("datacollectedValues", datacollectedValues);
            toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
            if(datacollectedValues!=null && !datacollectedValues.isEmpty()) {
                forecastedValues.add(0,datacollectedValues.get(datacollectedValues.size()-1));
            }

        }

        return toRet;
    }


    /**
     * Returns [startMillis, endMillis, hoursToForecast]. The hour count is measured from now, not
     * from the range start. A null period throws NullPointerException from the switch. An
     * unmatched period returns an empty list.
     */
    private List<Long> getStartAndEndDate(String period, String fromTime, String toTime) {
        List<Long> times = new ArrayList<>(3);

        ZonedDateTime currTime = ZonedDateTime.now();
        ZonedDateTime endTime = null;
        long start = 0;
        long end = 0;
        long hours = 0;
        switch (period) {
        case "Next_12_hours":
            start = currTime.toInstant().toEpochMilli();
            endTime = currTime.plusHours(12);
            end = endTime.toInstant().toEpochMilli();
            times.add(start);
            times.add(end);
            times.add(12l);
            break;
        case "Next_24_hours":
            start = currTime.toInstant().toEpochMilli();
            endTime = currTime.plusHours(24);
            end = endTime.toInstant().toEpochMilli();
            times.add(start);
            times.add(end);
            times.add(24l);
            break;
        case "Next_7_days":
            start = currTime.toInstant().toEpochMilli();
            endTime = currTime.plusDays(7);
            end = endTime.toInstant().toEpochMilli();
            times.add(start);
            times.add(end);
            times.add(168l);
            break;
        case "Next_14_days":
            start = currTime.toInstant().toEpochMilli();
            endTime = currTime.plusDays(14);
            end = endTime.toInstant().toEpochMilli();
            times.add(start);
            times.add(end);
            times.add(336l);
            break;
        case "Today":
            // The day start keeps the current nano-of-second, so it may be slightly after
            // midnight.
            ZonedDateTime startOfDay = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0);
            ZonedDateTime endOfDay = startOfDay.plusHours(24);
            start = startOfDay.toInstant().toEpochMilli();
            end = endOfDay.toInstant().toEpochMilli();
            // Duration.toHours truncates, e.g. 5h59m left gives 5 points.
            hours = Duration.between(currTime, endOfDay).toHours();
            times.add(start);
            times.add(end);
            times.add(hours);
            break;
        case "This_Week":
            // DAY_OF_WEEK 1 is Monday under ISO, so weeks run Monday through the following Monday
            // 00:00.
            ZonedDateTime startOfWeek = ZonedDateTime.now().with(ChronoField.DAY_OF_WEEK, 1).withHour(0).withMinute(0).withSecond(0);
            ZonedDateTime endOfWeek   = ZonedDateTime.now().with(ChronoField.DAY_OF_WEEK, 7).plusDays(1).withHour(0).withMinute(0).withSecond(0);
            start = startOfWeek.toInstant().toEpochMilli();
            end = endOfWeek.toInstant().toEpochMilli();
            hours = Duration.between(currTime, endOfWeek).toHours();
            times.add(start);
            times.add(end);
            times.add(hours);
            break;
        case "custom":
            // Custom times must match "dd/MM/yyyy HH:mm" in the server's zone; otherwise
            // DateTimeParseException propagates to the caller.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
            ZonedDateTime from = ZonedDateTime.parse(fromTime, formatter.withZone(ZoneId.systemDefault()));
            ZonedDateTime to = ZonedDateTime.parse(toTime, formatter.withZone(ZoneId.systemDefault()));
            start = from.withZoneSameInstant(ZoneId.systemDefault()).toInstant().toEpochMilli();
            end = to.withZoneSameInstant(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // Counted from now to the custom end time, so a custom start in the past only affects
            // the collected-data part.
            hours = Duration.between(currTime, to).toHours();
            times.add(start);
            times.add(end);
            times.add(hours);
            break;
        }

        return times;
    }

    /**
     * Returns null when there are no hourly tables, no rows, or any exception occurs. Callers
     * report every null case as insufficient data.
     */
    private List<List<Object>> getForecastedValue(long startTime ,long endTime, Long pollid,long pointsToForecast, Integer numericType) {
        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
        if(tableList.isEmpty()) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No hourly tables available between the time "+ (new Date(startTime))+" and "+(new Date(endTime)));
            return null;
        }
        PreparedStatement stmt = getDataFetchingQuery(pollid, tableList, startTime, endTime);
        OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getForecastedValue is ->" + stmt.toString());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // isBeforeFirst() is false for an empty result set, which means there are no training
            // rows.
            if(!rs.isBeforeFirst()){
                OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No training data for the pollID::"+pollid+ " between the time "+ new Date(startTime)+" and "+new Date(endTime));
                return null;
            }
            ArrayList<Long> timestamps = new ArrayList<Long>();
            ArrayList<Double> valSeries = new ArrayList<Double>();

            while(rs.next()){
                // Column 1 is the timestamp and column 2 the value, as built by
                // getDataFetchingQuery.
                timestamps.add(rs.getLong(1));
                valSeries.add(rs.getDouble(2));
            }

            // Window 384 is 16 days of hourly points, matching TWO_WEEKS. The int cast is within
            // range because callers cap the count at 340.
            ForecastParameters parameters = new ForecastParameters()
                    .setForecast((int)pointsToForecast)
                    .setSuppressNegatives(false)
                    .setWindow(384);

            Forecast forecast = new ForecastHandler().forecast(timestamps, valSeries, parameters);

            JSONObject forecastValues = forecast.getForecast();
            List<List<Object>> forecastList = new ArrayList<>();
            // TreeMap orders the string keys lexically. This matches chronological order only
            // while all epoch-millis keys have the same digit count, which holds for current-era
            // timestamps.
            TreeMap<String,Object> forecastedValues = new TreeMap<>(forecastValues.toMap());
            for (Map.Entry<String,Object> entry : forecastedValues.entrySet()) {
                Long time = Long.parseLong(entry.getKey());
                // The cast assumes every forecast value arrives as Double; any other numeric type
                // throws ClassCastException, which is caught below and gives null.
                Double forecastValue = (Double) entry.getValue();
                List<Object> fcRow = new ArrayList<>();
                fcRow.add(time);
                // numericType 3 values keep the report's graph decimal precision. Other types are
                // rounded to whole numbers, e.g. 12.6 becomes 13.0.
                if(numericType == 3) {
                    fcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(forecastValue)));
                }else {
                    fcRow.add(Double.parseDouble(df.format(forecastValue)));
                }
                forecastList.add(fcRow);
            }
            return forecastList;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception forecast().getForecastedValue() for the pollID::"+pollid+ " between the time "+ new Date(startTime)+" and "+new Date(endTime)+ " query is "+stmt.toString(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if(stmt!=null) stmt.close();
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception in finally forecast().getForecastedValue() for the pollID::"+pollid+ " between the time "+ new Date(startTime)+" and "+new Date(endTime), ee);
            }
        }
        return null;
    }
    /**
     * Same flow as getForecastedValue, but non-decimal values are rounded with Math.round. They
     * are stored as Long rather than Double, so row element types differ between the two methods.
     */
    private List<List<Object>> getForecastedValueForPerformanceMonitor(long startTime ,long endTime, Long pollid,long pointsToForecast, Integer numericType) {
        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
        if(tableList.isEmpty()) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No hourly tables available between the time "+ (new Date(startTime))+" and "+(new Date(endTime)));
            return null;
        }
        PreparedStatement stmt = getDataFetchingQuery(pollid, tableList, startTime, endTime);
        OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getForecastedValueForPerformanceMonitor is ->" + stmt.toString());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if(!rs.isBeforeFirst()){
                OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No training data for the pollID::"+pollid+ " between the time "+ new Date(startTime)+" and "+new Date(endTime));
                return null;
            }
            ArrayList<Long> timestamps = new ArrayList<Long>();
            ArrayList<Double> valSeries = new ArrayList<Double>();

            while(rs.next()){
                timestamps.add(rs.getLong(1));
                valSeries.add(rs.getDouble(2));
            }

            ForecastParameters parameters = new ForecastParameters()
                    .setForecast((int)pointsToForecast)
                    .setSuppressNegatives(false)
                    .setWindow(384);

            Forecast forecast = new ForecastHandler().forecast(timestamps, valSeries, parameters);

            JSONObject forecastValues = forecast.getForecast();
            List<List<Object>> forecastList = new ArrayList<>();
            TreeMap<String,Object> forecastedValues = new TreeMap<>(forecastValues.toMap());
            for (Map.Entry<String,Object> entry : forecastedValues.entrySet()) {
                Long time = Long.parseLong(entry.getKey());
                Double forecastValue = (Double) entry.getValue();
                List<Object> fcRow = new ArrayList<>();
                fcRow.add(time);
                if(numericType == 3) {
                    fcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(forecastValue)));
                }else {
                    // Math.round rounds half up, e.g. 2.5 becomes 3. The DecimalFormat path rounds
                    // half-even, so 2.5 becomes 2.
                    fcRow.add(Math.round(forecastValue));
                }
                forecastList.add(fcRow);
            }
            return forecastList;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception forecast().getForecastedValueForPerformanceMonitor() for the pollID::"+pollid+ " between the time "+ new Date(startTime)+" and "+new Date(endTime)+ " query is "+stmt.toString(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if(stmt!=null) stmt.close();
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception in finally forecast().getForecastedValueForPerformanceMonitor() for the pollID::"+pollid+ " between the time "+ new Date(startTime)+" and "+new Date(endTime), ee);
            }
        }
        return null;
    }
    
}
