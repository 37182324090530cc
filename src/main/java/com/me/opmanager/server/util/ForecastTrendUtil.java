/*
 * Builds forecast trends for device performance monitors and interface metrics. Each entry point
 * first finds the polled-data row or interface MOID, using site, probe and user filters. It then
 * turns a period name into a start, an end and an hour count, and reads the last sixteen days of
 * hourly history through a UNION ALL query over dynamically named tables. Those timestamps and
 * values go to ForecastHandler, and the result map carries forecast and collected point lists plus
 * axis labels. Export helpers reshape that map into table rows, chart series, CSV data and PDF
 * payloads. A lazily built singleton holds the shared number format and the ML-ready flag that the
 * forecast paths check first.
 */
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
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.Timestamp;
import com.adventnet.me.opmanager.server.api.APIUtil;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.text.MessageFormat;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;

/**
 * Callers reach this class through getInstance. The only instance state is the df format; the ML
 * flag is static. Once the instance exists, its methods can be called in any order.
 */
public class ForecastTrendUtil {
    /**
     * Created on the first getInstance call; no MLConf initialization happens before that call.
     */
    private static ForecastTrendUtil forecastTrendUtil =null;
	
    /**
     * Set to true only after MLConf.init returns normally, and never reset. Each forecasting entry
     * point returns an empty map while it is false, and so do the export wrappers that call them.
     */
    private static boolean isMLInitialized=false;
    /**
     * Pattern "0" with English symbols formats values as whole numbers with a '.'-free,
     * locale-independent result, so Double.parseDouble can read it back.
     *
     * Values are formatted with no fraction digits and English symbols, so parsing the result back
     * with Double.parseDouble never meets a locale decimal separator.
     */
    private DecimalFormat df = new DecimalFormat("0",DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    // Length of the training window: 16 days in milliseconds
    private static final long TWO_WEEKS = 1382400000L;

    /**
     * Runs when getInstance first builds the instance. Both model paths point at the MLModels
     * folder under PureUtils.rootDir. An MLException is logged and swallowed, so the instance
     * still exists with isMLInitialized left false. Later forecast calls then return empty maps
     * instead of throwing.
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
     * Lazy creation without locking: the first caller pays for MLConf.init, and later calls get
     * the stored instance.
     */
    public static ForecastTrendUtil getInstance(){
        if(forecastTrendUtil == null){
            forecastTrendUtil = new ForecastTrendUtil();
        }
        return forecastTrendUtil;
    }

    /**
     * Device forecast keyed by MOID and poll id. Order of work: edition and ML checks, polled-data
     * lookup with site, probe and user filters, period parsing, the hour-count range check,
     * training on the last sixteen days, then collected data for the display window. A missing
     * poll gives error invalid input, a bad hour count gives invalid time period, and no training
     * rows gives insufficientdata to forecast. On success the map holds startTime, endTime,
     * numericType, forecastedValues and the three labels. When the window starts in the past it
     * also holds datacollectedValues and datacollectedDisplay.
     */
    public Map<String,Object> forecast(String userName, String moid, Long pollID,  String probeID, String siteID, String period,
                                       String fromTime, String toTime){
        // toRet is returned unchanged on early exits. An empty map signals a refused request; a
        // map with an error key signals a request that was understood but could not be forecast.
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
        // The strings Select and NA, like null, leave the site null. Any other value must parse as
        // a long, or Long.valueOf throws NumberFormatException out of this method.
        if(siteID!=null&&!"Select".equals(siteID)&&!"NA".equals(siteID)) {
            site = Long.valueOf(siteID);
        }
        // Returns null both when no row matches the filters and when the lookup throws, so both
        // cases are reported here as invalid input.
        Map<String,Object> pdProps=getPDProps(moid, pollID, site, userName, probeID);
        if(pdProps==null){
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No such PD exist in DB "+moid+"\t"+pollID);
            toRet.put("error","invalid input");
            return toRet;
        }
        // id is the PolledData ID, bound later as pollid in the hourly-table query. unit is the
        // graph's YAXISTEXT resource key, translated below for the y-axis label.
        Long pollid=(Long) pdProps.get("id");
        String unit=(String)pdProps.get("unit");
        Integer numericType=(Integer) pdProps.get("numericType");

        // Three values in order: display window start, display window end, and the number of
        // hourly points to forecast. The point count runs from now, not from the window start.
        List<Long> time=getStartAndEndDate(period, fromTime, toTime);
       long startTime=time.get(0);
       long endTime=time.get(1);
       toRet.put("startTime",startTime);
       toRet.put("endTime",endTime);
       toRet.put("numericType",numericType);
       long pointsToForecast=time.get(2);
       // Taken after period parsing, so it is a few milliseconds later than the start of the
       // Next_* periods.
       long currentTime=ZonedDateTime.now().toInstant().toEpochMilli();
        long forecastStartTime=0;
        // The limit is 14*24+4 = 340 points. Next_14_days asks for 336 and passes; a custom range
        // ending fifteen days out asks for about 360 and is rejected.
        if(pointsToForecast>(14*24)+4) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::Forecasting for more than 14 days is not supported as of now " + pointsToForecast);
            toRet.put("error","invalid time period");
            return toRet;
        }
        // Only the lower bound adds anything here. Duration.toHours truncates, so Today with 50
        // minutes left gives 0 points, and a custom end already past gives zero or a negative
        // count; both are rejected.
        if(pointsToForecast<1||pointsToForecast>(14*24)+4) {
            toRet.put("error","invalid time period");
            return toRet;
        }
        // Training always covers the sixteen days before now, whatever display window was picked.
        // The window only decides which collected points are shown alongside the forecast.
        forecastStartTime=currentTime-TWO_WEEKS;
        // null means no hourly tables, no rows, or a failure while querying or forecasting. All
        // three are reported to the caller as insufficient data.
        List<List<Object>> forecastedValues=getForecastedValue(forecastStartTime,currentTime,pollid,pointsToForecast, numericType);
        if(forecastedValues==null){
            toRet.put("error","insufficientdata to forecast");
            return toRet;
        }

        toRet.put("forecastedValues",forecastedValues);
        // Labels go through NmsUtil.GetString, so the client receives translated text rather than
        // resource keys.
        toRet.put("expectedDisplay",NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
        toRet.put("yAxis",NmsUtil.GetString(unit));
        toRet.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
        OpManagerLogger.printLog(4,"DataCollected value to display taken from " + new Date(startTime) + " to "+new Date(currentTime));
        // Next_* periods start at the instant getStartAndEndDate captured, just before
        // currentTime, so this branch still runs but over a near-empty range. Today, This_Week and
        // custom starts in the past give a real history span; a custom start in the future skips
        // this branch.
        if(startTime<currentTime) {
            List<List<Object>> datacollectedValues = getDataCollectedValue(startTime, currentTime,pollid,numericType);
            toRet.put("datacollectedValues", datacollectedValues);
            toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
            if(datacollectedValues!=null && !datacollectedValues.isEmpty()) {
              // Prepends the newest collected point so the forecast line starts where the
              // collected line ends. The same row object now sits in both lists. forecastedValues
              // is the list already stored in toRet, so the stored result includes that row.
              forecastedValues.add(0,datacollectedValues.get(datacollectedValues.size()-1));
            }

        }

        return toRet;
    }
    //Monitor based call
    public Map<String,Object> forecast(String userName, String deviceName, String policyName, String index, String period){
        // Device forecast keyed by device name, policy name and instance index. fromTime and
        // toTime are passed as null, so only the named periods can be used. Unlike the MOID
        // overload there is no edition check, and a missing poll gives an empty map with no error
        // key. An empty period result is checked before it is read. The remaining steps and result
        // keys match the MOID overload.
        Map<String, Object> toRet = new HashMap<>();
        if(!isMLInitialized) {
            OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
            return toRet;
        }
        // index is matched against the PolledData name and policyName against POLICYNAME.
        Map<String,Object> pdProps=getPDProps(deviceName, policyName, index, userName);
        if(pdProps==null){
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No such PD exist in DB "+deviceName+"\t"+policyName+"\t"+index);
            return toRet;
        }
        Long pollid=(Long) pdProps.get("id");
        String unit=(String)pdProps.get("unit");
        Integer numericType=(Integer) pdProps.get("numericType");

        List<Long> time=getStartAndEndDate(period, null, null);
        // An unknown period name falls through the switch and leaves the list empty, which this
        // guard turns into an empty result.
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
     * Maps a period name to [start ms, end ms, hours to forecast]. The Next_* periods start now.
     * Today starts at the day's local midnight and This_Week at the Monday of the week; custom
     * parses both times. A name outside the switch returns an empty list, and a null period throws
     * NullPointerException from the string switch.
     */
    private List<Long> getStartAndEndDate(String period, String fromTime, String toTime) {
        List<Long> times = new ArrayList<>(3);

        // Captured once so the start and hour count of the Next_* cases agree; Today and This_Week
        // call now() again for their boundaries.
        ZonedDateTime currTime = ZonedDateTime.now();
        ZonedDateTime endTime = null;
        long start = 0;
        long end = 0;
        long hours = 0;
        switch (period) {
        // The Next_* cases use fixed hour counts: 12, 24, 7*24 = 168 and 14*24 = 336. plusHours
        // and plusDays only move the end instant, so a daylight-saving shift inside the range does
        // not change the count.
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
            // withSecond(0) leaves the nanosecond field, so start and end keep the current
            // sub-second part. Hours run from now to the next midnight and are truncated: at 15:20
            // the gap is 8 h 40 min, which gives 8.
            ZonedDateTime startOfDay = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0);
            ZonedDateTime endOfDay = startOfDay.plusHours(24);
            start = startOfDay.toInstant().toEpochMilli();
            end = endOfDay.toInstant().toEpochMilli();
            hours = Duration.between(currTime, endOfDay).toHours();
            times.add(start);
            times.add(end);
            times.add(hours);
            break;
        case "This_Week":
            // ISO DAY_OF_WEEK 1 is Monday and 7 is Sunday, so the week runs from this Monday 00:00
            // to the following Monday 00:00. On a Wednesday at 10:00 the remaining span is 4 days
            // 14 hours, so 110 points are forecast.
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
            // Both strings use the pattern day/month/four-digit year, then 24-hour hours and
            // minutes, read in the server's default zone. A malformed string throws
            // DateTimeParseException and a null one NullPointerException, out of this method.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
            ZonedDateTime from = ZonedDateTime.parse(fromTime, formatter.withZone(ZoneId.systemDefault()));
            ZonedDateTime to = ZonedDateTime.parse(toTime, formatter.withZone(ZoneId.systemDefault()));
            start = from.withZoneSameInstant(ZoneId.systemDefault()).toInstant().toEpochMilli();
            end = to.withZoneSameInstant(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // Hours run from now to the custom end, not from the custom start. With now at 10:00
            // and end at 12:30 the count is 2; an end in the past gives zero or a negative count,
            // which callers reject.
            hours = Duration.between(currTime, to).toHours();
            times.add(start);
            times.add(end);
            times.add(hours);
            break;
        }

        return times;
    }

    /**
     * Trains and runs the forecast for one poll id. Rows from getDataFetchingQuery arrive averaged
     * per ttime and ordered, and go to ForecastHandler as parallel lists of timestamps and values.
     * Returns [time ms, value] rows sorted by time, or null for no tables, no rows or any
     * exception. The statement and result set are closed on every path through the finally block.
     */
    private List<List<Object>> getForecastedValue(long startTime ,long endTime, Long pollid,long pointsToForecast, Integer numericType) {
        // Names of the hourly tables whose time span overlaps the training range; each becomes one
        // branch of the UNION ALL query.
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
            // isBeforeFirst is false only for an empty result, so this tests for rows without
            // consuming one.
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

            // The point count is narrowed to int after callers have capped it at 340. Negative
            // forecasts are kept for device metrics, while the interface path suppresses them.
            ForecastParameters parameters = new ForecastParameters()
                    .setForecast((int)pointsToForecast)
                    .setSuppressNegatives(false)
                    .setWindow(384);

            // The forecast timestamps are produced by ForecastHandler from the training series;
            // this code does not compute them.
            Forecast forecast = new ForecastHandler().forecast(timestamps, valSeries, parameters);

            JSONObject forecastValues = forecast.getForecast();
            List<List<Object>> forecastList = new ArrayList<>();
            // The forecast JSON keys are timestamp strings. TreeMap sorts them as text, which
            // matches numeric order as long as every key has the same digit count, as epoch
            // milliseconds do for current times.
            TreeMap<String,Object> forecastedValues = new TreeMap<>(forecastValues.toMap());
            for (Map.Entry<String,Object> entry : forecastedValues.entrySet()) {
                Long time = Long.parseLong(entry.getKey());
                // Values are cast straight to Double; any other number type from toMap raises
                // ClassCastException, which the catch turns into null.
                Double forecastValue = (Double) entry.getValue();
                List<Object> fcRow = new ArrayList<>();
                fcRow.add(time);
                // numericType 3 keeps ReportUtil's graph decimal format. Other types go through
                // df, which rounds half to even with no fraction: 2.5 becomes 2.0 and 3.5 becomes
                // 4.0, stored as Double.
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
     * Same training and forecast steps as getForecastedValue, used by the customer/region
     * performance-monitor path. The only difference is rounding for types other than 3. Math.round
     * rounds half up and yields a Long, so 2.5 becomes 3 and the row holds a Long instead of a
     * Double.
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

    /**
     * Collected history for the display window, using the same averaging query and rounding as
     * getForecastedValue so both series line up. Unlike the forecast path, a failure or absence of
     * data returns an empty list, never null. That is why callers can test isEmpty directly.
     */
    private List<List<Object>> getDataCollectedValue(long startTime,
                                                     long endTime,
                                                     Long pollid, Integer numericType) {
        List<List<Object>> datacollectedValues = new ArrayList<List<Object>>();

        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);

        if (tableList.isEmpty()) {
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No hourly tables available between the time " + new Date(startTime) + " and " + new Date(endTime));
            return datacollectedValues;
        }

        PreparedStatement stmt = getDataFetchingQuery(pollid, tableList, startTime, endTime);
        OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getDataCollectedValue is ->" + stmt.toString());

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.isBeforeFirst()) {
                OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No data collected for the pollID::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime));
                return datacollectedValues;
            }
            // Each row is [ttime, value]. ttime is read as a long and compared with the
            // millisecond bounds bound in the query, so it is in the same epoch-millisecond form
            // as the forecast times.
            while (rs.next()) {
                List<Object> dcRow = new ArrayList<Object>();
                dcRow.add(rs.getLong(1));
                Double datacollectedValue = rs.getDouble(2);
                if (numericType == 3) {
                    dcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(datacollectedValue)));
                } else {
                    dcRow.add(Double.parseDouble(df.format(datacollectedValue)));
                }
                // Adding variant data collected points to parent list
                datacollectedValues.add(dcRow);
            }
            return datacollectedValues;
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"[ForecastTrendUtil] ::Exception forecast().getDataCollectedValue() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1,
                        "[ForecastTrendUtil] ::Exception in finally forecast().getDataCollectedValue() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), ee);
            }
        }
        return new ArrayList<List<Object>>();
    }


    /**
     * Collected history for the customer/region performance-monitor path. Types other than 3 are
     * read with getLong instead of being formatted, so those rows hold Long values; type 3 rows
     * hold Double. Returns an empty list on every failure, as getDataCollectedValue does.
     */
    private List<List<Object>> getDataCollectedValueForPerformanceMonitor(long startTime, long endTime, Long pollid, Integer numericType) {
        List<List<Object>> datacollectedValues = new ArrayList<List<Object>>();
        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);

        if (tableList.isEmpty()) {
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No hourly tables available between the time " + new Date(startTime) + " and " + new Date(endTime));
            return datacollectedValues;
        }

        PreparedStatement stmt = getDataFetchingQuery(pollid, tableList, startTime, endTime);
        OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getDataCollectedValueForPerformanceMonitor is ->" + stmt.toString());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.isBeforeFirst()) {
                OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No data collected for the pollID::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime));
                return datacollectedValues;
            }
            while (rs.next()) {
                List<Object> dcRow = new ArrayList<Object>();
                dcRow.add(rs.getLong(1));
                if (numericType == 3) {
                    dcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(2))));
                } else {
                    dcRow.add(rs.getLong(2));
                }
                // Adding variant data collected points to parent list
                datacollectedValues.add(dcRow);
            }
            return datacollectedValues;
        } catch (Exception e) {
            OpManagerLogger.printErr(1,
                    "[ForecastTrendUtil] ::Exception forecast().getDataCollectedValueForPerformanceMonitor() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1,
                        "[ForecastTrendUtil] ::Exception in finally forecast().getDataCollectedValueForPerformanceMonitor() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), ee);
            }
        }
        return new ArrayList<List<Object>>();
    }

    /**
     * Gets interface data collected values
     */
    private List<List<Object>> getDataCollectedValueForInterface(long startTime,long endTime,Long interfaceMOID,String interfaceMOName,String monitorName,long pointsToForecast){
        // getIfTables fills this map with IfHCHourly mapped to the table-name suffixes that cover
        // the range, or with an error key. An empty map or an error key yields an empty list. Each
        // value is formatted with the graph decimal format, whatever the monitor.
        Map ifTables = new HashMap();
        List<List<Object>> data;
        IntfDataTableHandler.getInstance().getIfTables(new String[]{"IfHCHourly"},ifTables,startTime,endTime);
        if (!ifTables.isEmpty() && ifTables.get("error") == null){
            List<String> tableList = (List<String>)ifTables.get("IfHCHourly");
            // COLLECTIONTIME is compared with setTimestamp, so the millisecond bounds are
            // converted to Timestamp before binding.
            Timestamp startTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(startTime);
            Timestamp endTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(endTime);
            PreparedStatement stmt = getDataFetchingQueryForInterface(interfaceMOID, interfaceMOName, monitorName, tableList, startTimestamp, endTimestamp);
            OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getDataFetchingQueryForInterface is ->" + stmt.toString());
            ResultSet rs = null;
            try
            {
                rs = stmt.executeQuery();
                if (!rs.isBeforeFirst())
                {
                    OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No training data for the interfacemoid::" + interfaceMOID + " between the time " + new Date(startTime) + " and " + new Date(endTime));
                    return new ArrayList<List<Object>>();
                }
                data = new ArrayList<List<Object>>();

                while (rs.next()) {
                    List<Object> row = new ArrayList<Object>();
                    // getTimestamp(1).getTime() turns the row time back into epoch milliseconds,
                    // the same form the device series use.
                    Long ttime = rs.getTimestamp(1).getTime();
                    row.add(ttime);
                    row.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(2))));
                    data.add(row);
                }
                return data;
            }
            catch (Exception e)
            {
                OpManagerLogger.printErr(1,"[ForecastTrendUtil] ::Exception forecast().getDataCollectedValue() for the interfaceMOID::" + interfaceMOID + " between the time " + new Date(startTime) + " and " + new Date(endTime), e);
            }
            finally
            {
                try
                {
                    if (rs != null)
                        rs.close();
                    if (stmt != null)
                        stmt.close();
                }
                catch (Exception ee)
                {
                    OpManagerLogger.printErr(1,"[ForecastTrendUtil] ::Exception in finally forecast().getDataCollectedValue() for the interfaceMOID::" + interfaceMOID + " between the time " + new Date(startTime) + " and " + new Date(endTime), ee);
                }
            }
            return new ArrayList<List<Object>>();
        }
        else {
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No hourly tables/unable to fetch hourly tables available between the time " + new Date(startTime) + " and " + new Date(endTime));
        }
        return new ArrayList<List<Object>>();
    }

    /**
     * Builds the history query for one poll id across several dynamically named hourly tables.
     * Each table contributes a SELECT of ttime and val, and the branches are joined by UNION ALL.
     * The outer query averages val per ttime, so a timestamp found in two tables yields one point;
     * it also rounds to two decimals and orders by time. Returns the bound statement, or null if
     * preparing it throws; callers own and close it.
     */
    private PreparedStatement getDataFetchingQuery(long pollid, List tableList, long startTime, long endTime) {
        StringBuilder query = new StringBuilder();
        PreparedStatement stmt = null;
        String databaseType = PureServerUtils.getDatabaseName();

        // PostgreSQL and MSSQL take different ROUND arguments. The MSSQL result is cast to double
        // precision so getDouble reads both the same way.
        if (databaseType != null && databaseType.equals("POSTGRESQL")) {
            query.append("Select ttime,ROUND(avg(val),2) as avg from (");
        } else if (databaseType != null && databaseType.equals("MSSQL")) {
            query.append("Select ttime,CAST(ROUND(avg(val),2,0) as double precision) as avg from (");
        }

        for (int i = 0; i < tableList.size(); i++) {
            if (i == 0) {
                // Table names go straight into the SQL text as DynamicTableHandler returned them;
                // only pollid and the time bounds are bind parameters. Both bounds are inclusive.
                query.append("Select ttime,val from ").append(tableList.get(i)).append(" where pollid = ? and ttime >= ? and ttime <= ?");
            } else {
                query.append(" Union all Select ttime,val from ").append(tableList.get(i)).append(" where pollid = ? and ttime >= ? and ttime <= ?");
            }
        }

        query.append(" )as temp group by ttime order by ttime");
        OpManagerLogger.printLog(4,"[::ForecastTrendUtil::] Query for fetching history data is :: " + query.toString());
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            // Three placeholders per table, in the order pollid, start, end. For table j they sit
            // at 3j+1, 3j+2 and 3j+3: with two tables, positions 1 to 3 bind the first branch and
            // 4 to 6 the second.
            for (int j = 0; j < tableList.size(); j++) {
                stmt.setLong(3 * j + 1, pollid);
                stmt.setLong(3 * j + 2, startTime);
                stmt.setLong(3 * j + 3, endTime);
            }
            OpManagerLogger.printLog(4,"[::ForecastTrendUtil::] PreparedStatement for fetching history data is :: " + stmt.toString());
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception in getDataFetchingQuery", ex);
        }
        return stmt;
    }

    /**
     * Looks up the polled-data row for a MOID and poll id. Returns id, unit (the YAXISTEXT key)
     * and numericType from the first match. Returns null when nothing matches, a required id is
     * missing, or the query fails. The inner select joins graph details, the graph-to-poll map,
     * polled data and managed objects, so every filter can refer to the temp alias.
     */
    public Map<String, Object> getPDProps(String moid, Long pollID, Long siteID, String userName, String probeID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;
        // Bind values and their ReportUtil types are added in the same order the placeholders are
        // appended to the SQL. addPreparedStatementValues binds them by position, so a new filter
        // must add its value exactly where its placeholder lands.
        ArrayList<Object> psStmtValues = new ArrayList<Object>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            StringBuilder query = new StringBuilder(
                    "select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.MOID,pd.name as pdname,mo.SITEID,pd.NUMERICTYPE,mo.NAME,pd.SSAVE from GRAPHDETAILS graph inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");
            // MSP and RMM central installs need both a site and a probe. Site -1 applies the
            // customer filter without a site id, and probe -1 skips the probe clause. So -1 for
            // both means every customer and probe the customer filter allows.
            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                if (siteID == null || probeID == null || "Select".equals(probeID)
                        || "NA".equals(probeID)) {
                    OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Either siteID or probeID is not available ");
                    return null;
                }
                StringBuilder mspCentral = new StringBuilder();
                if(siteID.longValue() == -1L){
                    mspCentral.append(CustomerHandler.getInstance().getCustomerFilter("temp"));
                }
                else{
                    mspCentral.append(CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID)));
                }
                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            } else if (NmsUtil.isOPMCentral) {
                if (siteID == null || "Select".equals(siteID) || "NA".equals(siteID)) {
                    OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] siteID is not available ");
                    return null;
                }
                query.append(" WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }
            // With a user name, whatever clause OpManagerDBUtil returns for that user is appended,
            // and its bind values are added to the same lists.
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.NAME", userName, psStmtValues, psStmtValTypes));
            }
            // The joiner is chosen by searching the text built so far for a space-padded WHERE, so
            // whichever filter added a WHERE decides between AND and WHERE.
            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            // Fixed exclusions: the listed storage and RAM helper names, and polls whose graphs
            // appear in MSSQLGRAPHS, ADGRAPHS or XCHGMONITORS. Only numeric types 1, 3 and -1
            // remain, and SSAVE must equal the string true.
            query.append(" temp.MOID=? AND temp.ID=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            // moid arrives as a string and is parsed here. A non-numeric value throws, is logged
            // by the catch, and the method returns null.
            psStmtValues.add(Long.valueOf(moid));
            psStmtValTypes.add(ReportUtil.LONG);
            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            // Only the first matching row is used. The joins can yield one row per graph mapped to
            // the poll, so any later rows are ignored.
            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id", rs.getLong(1));
                pdProps.put("unit", rs.getString(2));
                pdProps.put("numericType", rs.getInt(3));
            }

            return pdProps;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
            return pdProps;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
    }

    /**
     * Name-based lookup for the monitor forecast. It matches the device name, the polled-data name
     * (the instance index) and the policy name. Only the user filter and the fixed exclusions
     * apply; there is no site or probe filter. Returns the first match's id, unit and numericType,
     * or null.
     */
    private Map<String, Object> getPDProps(String deviceName, String policyName, String index, String userName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;

        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.NAME,pd.name as pdname,mo.SITEID,pd.NUMERICTYPE,pd.SSAVE,pd.POLICYNAME from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.NAME", userName, psStmtValues, psStmtValTypes));
            }

            if (query.indexOf(" WHERE ")!=-1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.NAME=? AND temp.pdname=? AND temp.POLICYNAME=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            // Bind order follows the clause: device name, then index for pdname, then policy name.
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id", rs.getLong(1));
                pdProps.put("unit", rs.getString(2));
                pdProps.put("numericType", rs.getInt(3));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return pdProps;
    }

    /**
     * No site or probe is given, so neither the MSP nor the central site filter is added.
     */
    public Map<Long, String> getDevicesForForecastTrend() {
        return getDevicesForForecastTrend(null, null);
    }

    /**
     * Lists devices that have at least one forecastable poll, as MOID to display name. The query
     * returns a row per poll, and the HashMap keeps one entry per MOID. Site filtering applies
     * only to MSP/RMM central installs with both ids given, or to OPM central with a site. The
     * user comes from the APIUtil request context, not a parameter. A failure is logged and
     * whatever was collected so far is returned.
     */
    public Map<Long, String> getDevicesForForecastTrend(final String siteID, final String probeID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> props = new HashMap<Long, String>();
        try {
            StringBuilder query = new StringBuilder();
            ArrayList<Object> psStmtValues = new ArrayList<Object>();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();

            query.append("select temp.MOID,temp.displayname from (select mo.MOID as moid,mo.displayname,pd.NAME as pdname,pd.PROTOCOL,pd.ID as pollid,mo.probeid,mo.SITEID,pd.NUMERICTYPE,mo.NAME,pd.SSAVE,mo.TYPE from GRAPHDETAILS graph " +
                          "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                          "inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && siteID != null && probeID != null) {
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(siteID) ? CustomerHandler.getInstance().getCustomerFilter("temp") : CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID)));
                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }else if(NmsUtil.isOPMCentral && siteID != null){
                query.append( " WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }

            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.name", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            if (query.indexOf(" WHERE ")!=-1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            // Besides the shared exclusions, only the listed protocols qualify, and managed
            // objects of type VMware-Datastore are left out.
            query.append(" temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS')  AND temp.pollid NOT IN " +
                        "(SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in " +
                        "(SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true' AND temp.TYPE NOT IN ('VMware-Datastore')");

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] getDevicesForForecastTrend query -> " + stmt.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                props.put(rs.getLong(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception while fetching device vs monitor list " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getDevicesForForecastTrend", ee);
            }
        }
        return props;
    }

    /**
     * Lists forecastable polls of one device, found by managed-object name, as poll id to label.
     * The label is the translated graph display name, then for multiplenode graphs a dash and the
     * polled-data name, then the protocol in parentheses. For example, a multiplenode graph
     * resolving to Disk Usage with instance C: over WMI gives Disk Usage - C: (WMI). A single-node
     * graph resolving to CPU over SNMP gives CPU (SNMP). The filters match
     * getDevicesForForecastTrend except the datastore exclusion.
     */
    public Map<Long, String> getPerformanceMonitorsForDevice(final String moName, final String siteID, final String probeID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> graphs = new HashMap<Long, String>();
        try {
            StringBuilder query = new StringBuilder();
            ArrayList<Object> psStmtValues = new ArrayList<Object>();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();

            query.append("select distinct temp.graphname,temp.PROTOCOL,temp.pdname,temp.pollid,gt.GRAPHTYPENAME from (select mo.NAME as name,mo.displayname,graph.displayname as graphname,pd.PROTOCOL,pd.ID as pollid,pd.name as pdname,mo.probeid,mo.SITEID,pd.NUMERICTYPE,pd.SSAVE,graph.GRAPHTYPEID from GRAPHDETAILS graph " +
                          "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                          "inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID) as temp ");

            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && siteID != null && probeID != null) {
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(siteID) ? CustomerHandler.getInstance().getCustomerFilter("temp") : CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID)));
                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }else if(NmsUtil.isOPMCentral && siteID != null){
                query.append( " WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }

            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.name", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            if (query.indexOf(" WHERE ")!=-1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.name=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS')  AND temp.pollid NOT IN " +
                        "(SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in " +
                        "(SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            psStmtValues.add(moName);
            psStmtValTypes.add(ReportUtil.STRING);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] getPerformanceMonitorsForDevice query -> " + stmt.toString());
            rs = stmt.executeQuery();
            String graphName, graphDisplayname, graphTypeName;
            Long pollid;
            while (rs.next()) {
                // Column order from the select list: 1 graph display name, 2 protocol, 3
                // polled-data name, 4 poll id, 5 graph type name.
                graphName = rs.getString(3);
                graphDisplayname = rs.getString(1);
                pollid = rs.getLong(4);
                graphTypeName = rs.getString(5);
                if (graphTypeName.equals("multiplenode")) {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(2) + ")";
                } else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(2) + ")";
                }
                graphs.put(pollid, graphDisplayname);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception while fetching device vs monitor list " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getMonitorsForForecastTrend", ee);
            }
        }
        return graphs;
    }


    /**
     * Same listing, keyed by MOID instead of name. The graph type name is carried inside the
     * derived table, and the label rules are the same.
     */
    public Map<Long, String> getPerformanceMonitorsForDevice(Long moid, String siteID, String probeID) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> graphs = new HashMap<>();
        try {
            StringBuilder query = new StringBuilder();
            ArrayList<Object> psStmtValues = new ArrayList<Object>();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            query.append("select distinct temp.graphname,temp.PROTOCOL,temp.pdname,temp.pollid,temp.GRAPHTYPENAME from " +
                    "(select mo.NAME as name,mo.displayname,graph.displayname as graphname,pd.PROTOCOL,pd.ID as pollid,pd.name as pdname,mo.probeid,mo.SITEID,pd.NUMERICTYPE,mo.MOID,pd.SSAVE,gt.GRAPHTYPENAME from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id " +
                    "inner join ManagedObject mo on pd.AGENT=mo.NAME " +
                    "inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID) as temp ");

            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && siteID != null && probeID != null) {
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(siteID) ? CustomerHandler.getInstance().getCustomerFilter("temp"):
                        CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID).longValue()));

                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            } else if(NmsUtil.isOPMCentral && siteID != null){
                query.append(" WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }

            if(APIUtil.getInstance().getUserName() != null){
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.name",
                        APIUtil.getInstance().getUserName(),psStmtValues, psStmtValTypes));
            }
            if(query.indexOf(" WHERE ") != -1){
                query.append(" AND ");
            }else{
                query.append(" WHERE ");
            }

            query.append(" temp.MOID=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS')  " +
                    "AND temp.pollid NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) " +
                    "AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            psStmtValues.add(moid);
            psStmtValTypes.add(ReportUtil.LONG);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues,psStmtValTypes);

            OpManagerLogger.printLog(4,
                    "[::ForecastTrendUtil::] getPerformanceMonitorsForDevice query -> "+stmt.toString());

            rs = stmt.executeQuery();
            while (rs.next()) {
                String graphName = rs.getString(3);
                String graphDisplayname = rs.getString(1);
                Long pollid = rs.getLong(4);
                String graphTypeName = rs.getString(5);
                if(graphTypeName.equals("multiplenode")){
                    graphDisplayname = NmsUtil.GetString(graphDisplayname)+" - "+graphName+" ("+rs.getString(2)+")";
                }else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname)+" ("+rs.getString(2)+")";
                }
                graphs.put(pollid,graphDisplayname);
            }


        } catch (Exception e) {
            OpManagerLogger.printErr(1,
                    "[::ForecastTrendUtil::] Exception while fetching device vs monitor list "+stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1,
                        "[::ForecastTrendUtil::] Exception in finally getMonitorsForForecastTrend", ee);
            }
        }
        return graphs;
    }



    /**
     * Customer/region variant used by the PDF snap path. It finds the poll by agent, instance and
     * policy, then follows the same steps as forecast but with the PerformanceMonitor helpers. So
     * values of types other than 3 come back as Long. An edition block, missing ML setup or
     * missing poll each give an empty map without an error key.
     */
    public Map<String,Object> getForecastDataForPerformanceMonitor(String customerID, String regionID,
                                                                   String deviceName, String policyName,
                                                                   String index,
                                                                   String period, String fromTime,
                                                                   String toTime) {

        Map<String,Object> toRet = new HashMap<String, Object>();

        if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
            return toRet;
        }

        if(!isMLInitialized){
            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
            return toRet;
        }

        Map<String,Object> pdProps = getPDPropsForPerformanceMonitor(customerID,regionID,deviceName,policyName,index);
        if(pdProps == null){
            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] :: ERROR :::No such pd "+deviceName+"\t"+policyName+"\t"+index);
            return toRet;
        }
        Long pollid = (Long)pdProps.get("id");
        String unit = (String)pdProps.get("unit");
        Integer numericType = (Integer)pdProps.get("numericType");

        List<Long> time = getStartAndEndDate(period, fromTime, toTime);
        long startTime = time.get(0);
        long endTime = time.get(1);
        toRet.put("startTime",startTime);
        toRet.put("endTime",endTime);
        toRet.put("numericType",numericType);

        long pointsToForecast = time.get(2);

        long currentTime = ZonedDateTime.now().toInstant().toEpochMilli();

        long forecastStartTime=0l;

        // 340 is the same 14*24+4 ceiling used by the forecast overloads, written as a literal.
        if(pointsToForecast > 340l) {

            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] ::Forecasting for more than 14 days is not supported as of now "+ pointsToForecast);

            toRet.put("error","invalid time period");
            return toRet;
        } else if(pointsToForecast < 1l || pointsToForecast > 340l){
            toRet.put("error","invalid time period");
            return toRet;
        }else {
            forecastStartTime = currentTime - TWO_WEEKS;//16 days of training data
        }

        OpManagerLogger.printLog(4, "Training data taken from "+new Date(forecastStartTime)+" to "+new Date(currentTime));

        List<List<Object>> forecastedValues = getForecastedValueForPerformanceMonitor(forecastStartTime,currentTime,pollid,pointsToForecast,numericType);
        if(forecastedValues == null){
            toRet.put("error","insufficientdata to forecast");
            return toRet;
        }
        toRet.put("forecastedValues",forecastedValues);
        toRet.put("expectedDisplay",NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
        toRet.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
        toRet.put("yAxis",NmsUtil.GetString(unit));

        OpManagerLogger.printLog(4, "DataCollected value to display taken from "+new Date(startTime)+" to "+new Date(currentTime));
        if(startTime < currentTime) {
            List<List<Object>> datacollectedValues = getDataCollectedValueForPerformanceMonitor(startTime, currentTime, pollid,numericType);
            toRet.put("datacollectedValues", datacollectedValues);
            toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
            if(datacollectedValues!=null && !datacollectedValues.isEmpty()) {
                //forecast series starts from the last collected point
                forecastedValues.add(0,datacollectedValues.get(datacollectedValues.size() - 1));
            }
        }

        return toRet;

    }

    /**
     * Finds the poll by PolledData.AGENT (equal to the managed-object name through the join),
     * instance and policy. Only the listed protocols and the usual exclusions apply. customerID
     * and regionID play the role of site and probe in the MSP/RMM filter, with -1 meaning no
     * restriction. Other installs get no site filter and no user filter. Returns id, unit and
     * numericType of the first row, or null.
     */
    public Map getPDPropsForPerformanceMonitor(String customerID, String regionID,
                                               String deviceName, String policyName, String index) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;
        ArrayList<Object> psStmtValues = new ArrayList<Object>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            StringBuilder query = new StringBuilder("select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.NAME,pd.AGENT,pd.NAME as pdname,mo.SITEID,pd.NUMERICTYPE,pd.protocol,pd.SSAVE,pd.POLICYNAME from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id " +
                    "inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                // Null, Select or NA in either id stops the lookup before any query runs.
                if (customerID == null || regionID == null || "Select".equals(customerID) || "Select".equals(regionID) || "NA".equals(customerID)|| "NA".equals(regionID)) {
                    OpManagerLogger.printLog(1,
                            "[::ForecastTrendUtil::] Either customerID or probeID is not available ");
                    return null;
                }
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("temp"):
                        CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(customerID).longValue()));

                if (!"-1".equals(regionID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(regionID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }

            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }

            query.append(" temp.AGENT =? AND temp.pdname=? AND temp.POLICYNAME=? AND temp.pdname " +
                    "NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND temp.PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS') " +
                    "AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) " +
                    "AND temp.NUMERICTYPE IN (1,3,-1) " +
                    "AND temp.SSAVE='true'");

            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);

            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);

            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues,psStmtValTypes);
            rs = stmt.executeQuery();

            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id",rs.getLong(1));
                pdProps.put("unit",rs.getString(2));
                pdProps.put("numericType",rs.getInt(3));
                return pdProps;
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1,
                    "[::ForecastTrendUtil::] Exception in getPDProps "+stmt, ex);
            return pdProps;
        } finally{
            try{
                if(rs!=null){rs.close();}
                if(stmt!=null){stmt.close();}
            }catch(Exception ee){
                OpManagerLogger.printErr(1,
                        "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }

        return null;
    }

    /**
     * Same as the instance/policy variant, but matches the poll by its id.
     */
    public Map getPDPropsForPerformanceMonitor(String customerID, String regionID,
                                               String deviceName, Long pollID) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;
        ArrayList<Object> psStmtValues = new ArrayList<Object>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            StringBuilder query = new StringBuilder("select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.NAME,pd.AGENT,pd.NAME as pdname,mo.SITEID,pd.NUMERICTYPE,pd.protocol,pd.SSAVE from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id " +
                    "inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                if (customerID == null || regionID == null || "Select".equals(customerID) || "Select".equals(regionID) || "NA".equals(customerID)|| "NA".equals(regionID)) {
                    OpManagerLogger.printLog(1,
                            "[::ForecastTrendUtil::] Either customerID or probeID is not available ");
                    return null;
                }
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("temp"):
                        CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(customerID).longValue()));

                if (!"-1".equals(regionID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(regionID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }

            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }

            query.append(" temp.AGENT =? AND temp.ID=? AND temp.pdname " +
                    "NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND temp.PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS') " +
                    "AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) " +
                    "AND temp.NUMERICTYPE IN (1,3,-1) " +
                    "AND temp.SSAVE='true'");

            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);

            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues,psStmtValTypes);
            rs = stmt.executeQuery();

            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id",rs.getLong(1));
                pdProps.put("unit",rs.getString(2));
                pdProps.put("numericType",rs.getInt(3));
                return pdProps;
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1,
                    "[::ForecastTrendUtil::] Exception in getPDProps "+stmt, ex);
            return pdProps;
        } finally{
            try{
                if(rs!=null){rs.close();}
                if(stmt!=null){stmt.close();}
            }catch(Exception ee){
                OpManagerLogger.printErr(1,
                        "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }

        return null;
    }

	/** // NO I18N
	 * Returns the map of data for the forecasted/datacollected for the given performanceMonitor requested from PDF Snap
	 * @param snapType - MonitoringDevice or MonitoringInterface
	 * @param customerID - customerID (In case of MSP)
	 * @param regionID - region ID
	 * @param deviceName - device name
	 * @param policyName - performance monitor name
	 * @param index - index of the performance monitor (In case of custom instance values)
	 * @param period - duration
	 * @param fromTime - from time
	 * @param toTime - to time
	 * @return Map  
	 */
	public Map<String,Object> getForecastDataForExportingPDF(String snapType, String customerID,String regionID,String deviceName,String policyName,String index,String period,String fromTime,String toTime)
	{
		// Builds the PDF snap payload. The whitelist holds exactly the period names
		// getStartAndEndDate handles, so unknown periods stop here with null before reaching the
		// date logic. A null period throws from matcher. snapType selects the device or the
		// interface forecast; any other value leaves forecastData null, and the method returns
		// null.
		Map<String,Object> toRet = new HashMap<String,Object>();
		
		Map forecastData = null;
		
		Pattern regex = Pattern.compile("^(Next_7_days|Next_14_days|Next_12_hours|Next_24_hours|This_Week|Today|custom)$"); // No I18N
		Matcher matcher =  regex.matcher(period);
		if(!matcher.matches())
		{
			OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] time does not match the pattern");
			return null;
		}
		
		if("MonitoringDevice".equals(snapType))
		{
			try
			{
				// The instance index arrives URL-encoded. If decoding fails, the encoded text is
				// used as is.
				index = URLDecoder.decode(index, "UTF-8");	//No I18N
			}
			catch (Exception e) 
			{
				OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in decoding getForecastDataForExportingPDF", e);
			}
			forecastData = getForecastDataForPerformanceMonitor(customerID,regionID,deviceName,policyName,index,period,fromTime,toTime);
		}
		else if("MonitoringInterface".equals(snapType))
		{
			// For interfaces, deviceName carries the interface managed-object name and policyName
			// the monitor name.
			forecastData = getForecastDataForInterface(customerID,regionID,deviceName,policyName,period,fromTime,toTime);
		}
		
		// An empty map means the edition, ML setup or lookup refused the request, and it is passed
		// on as null. A map carrying an error key continues instead and is reported below as
		// insufficient data.
		if(forecastData == null || forecastData.isEmpty()){ return null; }
		
		List graphData = new ArrayList();
		
		// Rows are expected as [time, value] lists, the shape the forecast helpers build.
		List<List<Object>> forecastedValues = (List)forecastData.get("forecastedValues");//No I18N
		if(forecastedValues == null || forecastedValues.isEmpty()){ toRet.put("error", "insufficientdata to forecast"); return toRet;} //No I18N
		
		List<Object[]> fcValues = convertListToArray(forecastedValues);
		
		if(fcValues == null){ toRet.put("error", "insufficientdata to forecast"); return toRet;} //No I18N
		
		// graphData lists the forecast series first, then the collected series if present. Each
		// series is a name plus an array of [time, value] pairs.
		Map<String, Object> fcData = new HashMap<String, Object>();
		fcData.put("seriesname",(String)forecastData.get("expectedDisplay")); //No I18N
		fcData.put("data", fcValues); //No I18N
		graphData.add(fcData); 
	
		List<List<Object>> datacollectedValues = (List)forecastData.get("datacollectedValues");//No I18N
		
		List<Object[]> dcValues = convertListToArray(datacollectedValues);
		if(dcValues == null || dcValues.isEmpty()) { }
		else{
			Map<String, Object> dcData = new HashMap<String, Object>();
			dcData.put("seriesname",(String)forecastData.get("datacollectedDisplay")); //No I18N
			dcData.put("data", dcValues); //No I18N
			graphData.add(dcData);			
		}
		
		toRet.put("graphData",graphData); //No I18N
		// The client renders times with the JVM's user.timezone property and the report default
		// date-time pattern.
		toRet.put("timeZone",System.getProperty("user.timezone")); //No I18N
		toRet.put("format",ReportUtil.getInstance().getDefaultDateTimeformat().toPattern()); //No I18N
		toRet.put("xyTitles",new String[]{NmsUtil.GetString("webclient.devices.intftypes.time"),(String)forecastData.get("yAxis")}); //No I18N
		
		return toRet;
	}
	
	/** // NO I18N
	 * Returns the Map of data for the forecasted/datacollected value of interface
	 * @param customerID
	 * @param regionID
	 * @param interfaceMoName 
	 * @param monitorName
	 * @param period - valid values are - Today,This_Week,Next_24_hours,Next_12_hours,Next_14_days,Next_7_days,custom
	 * @param fromTime - if the period is custom then this should be from what time
	 * @param toTime - if the period is custom then this should be till what time
	 * @return Map
	 */
	public Map<String,Object> getForecastDataForInterface(String customerID,String regionID,String interfaceMoName,String monitorName,String period,String fromTime,String toTime)
	{
		// Interface forecast for the customer/region path. It resolves the interface MOID, derives
		// the unit from the monitor name, and checks the hour count against 340. It trains on
		// sixteen days of IfHCHourly data and adds collected points when the window started
		// earlier. The result has no numericType key, unlike the device paths.
		Map<String, Object> toRet = new HashMap<String, Object>();
		
		if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
			return toRet;
		}
		else if(!isMLInitialized)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
			return toRet;
		}
		
		
		// Null when the interface is unknown, outside the customer/region filter, hidden from the
		// current API user, or the lookup failed.
		Long moid = getInterfaceMOID(customerID,regionID,interfaceMoName);
		if(moid == null)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No such Interface exist in DB "+interfaceMoName+"\t"+monitorName);
			return toRet;
		}
		String unit  = getInterfaceUnit(monitorName);
		List<Long> time = getStartAndEndDate(period,fromTime,toTime);
		long startTime = time.get(0);
		long endTime = time.get(1);
		long pointsToForecast = time.get(2);
		toRet.put("startTime",startTime); //No I18N
		toRet.put("endTime",endTime); //No I18N
		long currentTime = ZonedDateTime.now().toInstant().toEpochMilli();
		long forecastStartTime = 0;
		if(pointsToForecast > 340L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else if(pointsToForecast < 1L || pointsToForecast > 340L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else
		{
			//for forecasting, training data are taken between forecastStartTime to currentTime
			forecastStartTime = currentTime - (16 * 24 * 60 * 60 * 1000L); // 16 days
			OpManagerLogger.printLog(4, "Training data taken from "+new Date(forecastStartTime)+" to "+new Date(currentTime)); //No I18N
			List<List<Object>> forecastedValues = getForecastedValueForInterface(forecastStartTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
			if(forecastedValues == null) {	 toRet.put("error", "insufficientdata to forecast");  return toRet; } // No I18N
			toRet.put("forecastedValues", forecastedValues);	//No I18N
			toRet.put("expectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue")); //No I18N
			toRet.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time")); //No I18N
			toRet.put("yAxis", NmsUtil.GetString(unit)); //No I18N
			
			// for displaying datacollected value, start and end time selected by user is considered
	        
			OpManagerLogger.printLog(4, "DataCollected value to display taken from "+new Date(startTime)+" to "+new Date(currentTime)); //No I18N
			if(startTime < currentTime)	   	   
			{
				List<List<Object>> datacollectedValues = getDataCollectedValueForInterface(startTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
				toRet.put("datacollectedValues", datacollectedValues); //No I18N
				toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue")); //No I18N
				if(datacollectedValues != null && !datacollectedValues.isEmpty())
				{
					forecastedValues.add(0, datacollectedValues.get(datacollectedValues.size()-1));
				}
			}
			return toRet;
		}
	}
	
	
	/** // NO I18N
	 * Returns the Map of data for the forecasted and datacollected interface value
	 * @param interfaceMoName 
	 * @param monitorName
	 * @param period - valid values are - Today,This_Week,Next_24_hours,Next_12_hours,Next_14_days,Next_7_days
	 * @return Map
	 */
	public Map<String,Object> getForecastDataForInterface(String interfaceMoName,String monitorName,String period)
	{
		// Interface forecast for scheduled exports, without customer or region. fromTime and
		// toTime are null, so only named periods can be used. The first range check here rejects
		// anything over 336 points; Next_14_days at exactly 336 still passes. The customer/region
		// overload accepts up to 340.
		Map<String, Object> toRet = new HashMap<String, Object>();
		
		if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
			return toRet;
		}
		else if(!isMLInitialized)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
			return toRet;
		}
		
		Long moid = getInterfaceMOID(interfaceMoName);
		if(moid == null)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No such Interface exist in DB "+interfaceMoName+"\t"+monitorName);
			return toRet;
		}
		String unit  = getInterfaceUnit(monitorName);
		List<Long> time = getStartAndEndDate(period,null,null);
		long startTime = time.get(0);
		long endTime = time.get(1);
		toRet.put("startTime",startTime); //No I18N
		toRet.put("endTime",endTime); //No I18N
		long pointsToForecast = time.get(2);
		long currentTime = ZonedDateTime.now().toInstant().toEpochMilli();
		long forecastStartTime = 0;
		if(pointsToForecast > 336L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else if(pointsToForecast < 1L || pointsToForecast > 340L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else
		{
			//for forecasting, training data are taken between forecastStartTime to currentTime
			forecastStartTime = currentTime - (16 * 24 * 60 * 60 * 1000L); // 16 days
			OpManagerLogger.printLog(4, "Training data taken from "+new Date(forecastStartTime)+" to "+new Date(currentTime)); //No I18N
			List<List<Object>> forecastedValues = getForecastedValueForInterface(forecastStartTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
			if(forecastedValues == null) {	 toRet.put("error", "insufficientdata to forecast");  return toRet; } // No I18N
			toRet.put("forecastedValues", forecastedValues);	//No I18N
			toRet.put("expectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue")); //No I18N
			toRet.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time")); //No I18N
			toRet.put("yAxis", NmsUtil.GetString(unit)); //No I18N
			// for displaying datacollected value, start and end time selected by user is considered
			toRet.put("startTime", startTime);  //No I18N
			toRet.put("endTime", endTime); //No I18N
			
			OpManagerLogger.printLog(4, "DataCollected value to display taken from "+new Date(startTime)+" to "+new Date(currentTime)); //No I18N
			if(startTime < currentTime)	   	   
			{
				List<List<Object>> datacollectedValues = getDataCollectedValueForInterface(startTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
				toRet.put("datacollectedValues", datacollectedValues); //No I18N
				toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue")); //No I18N
				if(datacollectedValues != null && !datacollectedValues.isEmpty()){
					forecastedValues.add(0, datacollectedValues.get(datacollectedValues.size()-1));
				}
			}
			return toRet;
		}
	}


	/** //No I18N
	 * Returns the forecasted value for the given interface from startTime to endTime 
	 * @param startTime - training data start time
	 * @param endTime - training data end time
	 * @param interfaceMOID
	 * @param interfaceMOName
	 * @param monitorName
	 * @param pointsToForecast
	 * @return List of rows, each holding the forecast time and the forecasted value; null if no forecast could be made
	 */
	private List<List<Object>> getForecastedValueForInterface(long startTime,long endTime,Long interfaceMOID,String interfaceMOName,String monitorName,long pointsToForecast)
	{
		// Filled by getIfTables with IfHCHourly mapped to the hourly table suffixes covering the
		// training range, or with an error key.
		Map  toRet = new HashMap();
		IntfDataTableHandler.getInstance().getIfTables(new String[]{"IfHCHourly"},toRet,startTime,endTime);		//No I18N
		Map<Long,Double> dataMap = new HashMap();
		if(toRet.isEmpty() || toRet.get("error") != null)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No hourly tables/unable to fetch hourly tables available between the time "+new Date(startTime)+" and "+new Date(endTime));
			return null;
		}
		List<String> tableList = (List) toRet.get("IfHCHourly");
		Timestamp startTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(startTime);
		Timestamp endTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(endTime);
		// Interface history comes back ordered by COLLECTIONTIME but not grouped, so duplicate
		// times from overlapping tables stay as separate points.
		PreparedStatement stmt = getDataFetchingQueryForInterface(interfaceMOID,interfaceMOName,monitorName,tableList,startTimestamp,endTimestamp);
		OpManagerLogger.printLog(4, "[ForecastTrendUtil] ::Query -> getForecastedValueForInterface is ->"+stmt.toString());
		ResultSet rs = null;
		try
		{
			 rs = stmt.executeQuery();
			if(!rs.isBeforeFirst())
			{
				OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No training data for the interfacemoid::"+interfaceMOID+" between the time "+new Date(startTime)+" and "+new Date(endTime));
				return null;
			}
			ArrayList<Long>timestamps = new ArrayList<>();
			ArrayList<Double> valSeries = new ArrayList<>();
			while(rs.next())
			{
				// Times are converted back to epoch milliseconds, the form ForecastHandler
				// receives from the device path as well.
				timestamps.add(new Long(rs.getTimestamp(1).getTime()));
				valSeries.add(rs.getDouble(2));
			}			
			// Negative forecasts are suppressed on this path. The window argument is 365*48 =
			// 17520, where the device paths pass 384.
			ForecastParameters parameters = new ForecastParameters()
			        .setForecast((int) pointsToForecast)
			        .setSuppressNegatives(true)
			        .setWindow(365*48);
			
			Forecast forecast = new ForecastHandler().forecast(timestamps, valSeries, parameters);
			JSONObject forecastValues = forecast.getForecast();
			
			List<List<Object>> forecastList = new ArrayList<List<Object>>();
			
			TreeMap<String, Object> forecastedValues = new TreeMap<String,Object>(forecastValues.toMap());
			for (Map.Entry<String, Object> entry : forecastedValues.entrySet()) 
			{
				Long time = Long.parseLong(entry.getKey());
				Double forecastValue = (Double) entry.getValue();
				List<Object> fcRow = new ArrayList();
				fcRow.add(time);
				// Interface values always use the graph decimal format, whatever the monitor.
				fcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(forecastValue)));
				forecastList.add(fcRow);
			}

			return forecastList;
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception forecast().getForecastedValue() for the interfaceMOName::"+interfaceMOName+" between the time "+new Date(startTime)+" and "+new Date(endTime)+" query is "+stmt.toString(), e);
		}
		finally
		{
			try
			{
				if(rs != null){ rs.close();} 
				if(stmt != null){ stmt.close(); }
			}
			catch(Exception ee)
			{
				OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception in finally forecast().getForecastedValue() for the interfaceMOName::"+interfaceMOName+" between the time "+new Date(startTime)+" and "+new Date(endTime),ee);
			}
		}
		return null;
	}
	

	/** //No I18N
	 * Constructs the query for getting the training data values for the interface 
	 * @param interfaceMOID - interface moid
	 * @param interfaceMOName - interface name
	 * @param monitorName
	 * @param tableList - list of hourly tables
	 * @param startTime
	 * @param endTime
	 */
	private PreparedStatement getDataFetchingQueryForInterface(long interfaceMOID,String interfaceMOName,String monitorName,List tableList,Timestamp startTime,Timestamp endTime)
	{
		// Builds the UNION ALL history query for one interface. Table names are IFHCHOURLYSUM_
		// plus each suffix from getIfTables, and the value expression comes from getValueColumn.
		// The bounds are inclusive timestamps, bound three per table in the order ID, start, end
		// at positions 3j+1 to 3j+3. interfaceMOID is a primitive, so a null Long cannot be
		// passed; both callers check for null first. Returns null if preparing fails.
		StringBuilder query = new StringBuilder();
		String valueColumn = getValueColumn(interfaceMOName,monitorName);
		for (int i = 0; i < tableList.size(); i++) 
		{
			if(i == 0)
			{
				query.append("Select COLLECTIONTIME,").append(valueColumn).append(" as val from ").append("IFHCHOURLYSUM_").append(tableList.get(i)).append(" where ID = ? and COLLECTIONTIME >= ? and COLLECTIONTIME <= ?"); //No I18N
			}
			else
			{
				query.append(" Union all ").append("Select COLLECTIONTIME,").append(valueColumn).append(" as val from ").append("IFHCHOURLYSUM_").append(tableList.get(i)).append(" where ID = ? and COLLECTIONTIME >= ? and COLLECTIONTIME <= ?"); //No I18N
			}
		}
		query.append(" order by COLLECTIONTIME"); //No I18N
		OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] Query for fetching history data is :: "+query.toString()); //No I18N
		PreparedStatement stmt = null;
		try {		
			stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
			for (int j = 0; j < tableList.size(); j++) 
			{
				stmt.setLong(3*j+1,interfaceMOID);
				stmt.setTimestamp(3*j+2,startTime);
				stmt.setTimestamp(3*j+3,endTime);
			}
			OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] PreparedStatement for fetching history data is :: "+stmt.toString()); //No I18N
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getDataFetchingQuery", ex); //No I18N
		}
		
		return stmt;
	}
	

	/** //No I18N
	 * Retrives the valuecolumn and its dbtypecast based on the monitor
	 * @param monitorName
	 * @return valueColumn
	 */
	private String getValueColumn(String interfaceMOName,String monitorName)
	{
		// Builds the SQL expression for one interface monitor by comparing the name with
		// translated display names, so callers must pass the localized name. PostgreSQL wraps it
		// as ROUND(expr,2) and MSSQL as CAST(ROUND(expr,2,0) as double precision). Other databases
		// get the bare expression. For example, Rx traffic on PostgreSQL becomes
		// ROUND(INOCTETS*8*1000/DELTATIME,2). An unmatched name falls back to the Rx traffic
		// formula.
		String dbType = PureServerUtils.getDatabaseName();
		StringBuilder valueColumn = new StringBuilder();
		if(dbType != null && dbType.equals("POSTGRESQL")) //No I18N
		{
			valueColumn.append("ROUND("); //No I18N
		}
		else if(dbType != null && dbType.equals("MSSQL")) //No I18N
		{
			valueColumn.append("CAST(ROUND("); //No I18N
		}
		if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_traffic")))
		{
			valueColumn.append("INOCTETS*8*1000/DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_traffic")))
		{
			valueColumn.append("OUTOCTETS*8*1000/DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization")))
		{
			// The interface speed is inlined as a literal, and +0.01 keeps the divisor non-zero
			// when the speed is 0. Example: INOCTETS 1,250,000, DELTATIME 1000 and speed
			// 100,000,000 give 1,250,000*8*1000*100 / (1000*100,000,000.01), about 10.0.
			String inSpeed = getInterfaceSpeed(interfaceMOName).get(0)+"";
			valueColumn.append("INOCTETS*8*1000*100/(DELTATIME*("+inSpeed+"+0.01))"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization")))
		{
			String outSpeed = getInterfaceSpeed(interfaceMOName).get(1)+"";
			valueColumn.append("OUTOCTETS*8*1000*100/(DELTATIME*("+outSpeed+"+0.01))"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("Rx\\ Packets")))
		{
			// Rx packets add six inbound counter columns and Tx packets three outbound ones; both
			// are scaled by 1000/DELTATIME like the traffic formulas. Discard and error monitors
			// take the raw column.
			valueColumn.append("(INUCAST + INDISCARDS + INERRORS + INUNKNOWNPROTOS + HCINMCAST + HCINBCAST)*1000/ DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("Tx\\ Packets")))
		{
			valueColumn.append("(OUTUCAST + HCOUTMCAST + HCOUTBCAST)*1000/DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards")))
		{
			valueColumn.append("INDISCARDS"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards")))
		{
			valueColumn.append("OUTDISCARDS"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_errors")))
		{
			valueColumn.append("INERRORS"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_errors")))
		{
			valueColumn.append("OUTERRORS"); //No I18N
		}
		else
		{
			valueColumn.append("INOCTETS*8*1000/DELTATIME"); //No I18N
		}
		
		if(dbType != null && dbType.equals("POSTGRESQL")) //No I18N
		{
			valueColumn.append(",2)"); //No I18N
		}
		else if(dbType != null && dbType.equals("MSSQL")) //No I18N
		{
			valueColumn.append(",2,0) as double precision)"); //No I18N
		}
		return valueColumn.toString();
	}
	
	/**
	 * Retrives the IfSpeedIn and IfSpeedOut from SnmpInterface table 
	 * @param moName
	 * @return List - index 0 - IfSpeedIn and index 1 - IfSpeedOut
	 */
	private List<Long> getInterfaceSpeed(String moName)
	{
		// Returns [IFSPEEDIN, IFSPEEDOUT] from the first SnmpInterface row with this name. Returns
		// an empty list when no row exists or the query fails.
		List<Long> speed = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String query = "Select IFSPEEDIN, IFSPEEDOUT FROM SnmpInterface WHERE NAME=?"; //No I18N
			stmt =  ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1, moName);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				speed.add(rs.getLong(1));
				speed.add(rs.getLong(2));
			}
					 
		}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfaceSpeed ", e); //No I18N
		}
		finally
		{
			try
			{
				if(rs != null){ rs.close();} 
				if(stmt != null){ stmt.close(); }
			}
			catch(Exception ee)
			{
				OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfaceSpeed->finally ",ee); //No I18N
			}
		}
		return speed;
	}

    /**
     * Returns the translated unit label for an interface monitor. Traffic monitors use the traffic
     * key and utilization uses Percentage; every other name, matched or not, uses the packet-count
     * key.
     */
    private String getInterfaceUnit(String monitorName) {
        String unit = NmsUtil.GetString("webclient.devices.intfgraph.traffic");
        if (monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_traffic")) || monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"))) {
            unit = NmsUtil.GetString("webclient.devices.intfgraph.traffic");
        } else if (monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization")) || monitorName.equals(NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"))) {
            unit = NmsUtil.GetString("Percentage");
        } else if (monitorName.equals(NmsUtil.GetString("Rx\\ Packets")) || monitorName.equals(NmsUtil.GetString("Tx\\ Packets"))) {
            unit = NmsUtil.GetString("ipsla.NumberofPacktets");
        }else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"))||monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards")))
        {
            unit=NmsUtil.GetString("ipsla.NumberofPacktets");
        }
        else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_errors"))||monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_errors")))
        {
            unit=NmsUtil.GetString("ipsla.NumberofPacktets");
        }
        else {
            unit = NmsUtil.GetString("ipsla.NumberofPacktets");
        }
        return unit;
    }

    /**
     * Finds an interface MOID by managed-object name. The join with IpAddress supplies PARENTNODE,
     * and the business-view user filter is applied to PARENTNODE rather than to the interface
     * name. MSP/RMM central installs require both customer and region, with -1 meaning no
     * restriction. Returns the first MOID, or null for no match or an error.
     */
    private Long getInterfaceMOID(String customerID, String regionID, String interfaceMoName) {
        Long moid = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("Select temp.MOID from (Select mo.NAME,mo.MOID,ip.PARENTNODE,mo.PROBEID,mo.SITEID FROM ManagedObject mo INNER JOIN IpAddress ip on mo.NAME=ip.NAME) as temp ");
            String mspFilter = null;
            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                if (customerID == null || regionID == null) {
                    OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] Either customerID or regionID is not available ");
                    return null;
                }
                StringBuilder filter = new StringBuilder();
                filter.append(("-1".equals(customerID)) ? CustomerHandler.getInstance().getCustomerFilter("temp") : CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(customerID).longValue()));
                if (!"-1".equals(regionID)) {
                    filter.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(regionID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                mspFilter = filter.toString();
                query.append(mspFilter);
            }
            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.PARENTNODE", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.NAME=?");
            psStmtValues.add(interfaceMoName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                moid = rs.getLong(1);
                return moid;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid->finally ", ee);
            }
        }
        return null;
    }

    /**
     * Same lookup without MSP customer and region filtering, used by the scheduled-export
     * interface path.
     */
    private Long getInterfaceMOID(String interfaceMoName) {
        Long moid = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("Select temp.MOID from (Select mo.NAME,mo.MOID,ip.PARENTNODE,mo.PROBEID,mo.SITEID FROM ManagedObject mo INNER JOIN IpAddress ip on mo.NAME=ip.NAME) as temp ");
            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.PARENTNODE", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.NAME=?");
            psStmtValues.add(interfaceMoName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                moid = rs.getLong(1);
                return moid;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid->finally ", ee);
            }
        }
        return null;
    }

    /**
     * Labels for a device forecast chart keyed by MOID and poll id. displayName comes from the
     * chartTitle message with the graph label and device display name. The map also holds source,
     * graphDisplayname, type and the two axis labels. Returns null when a required site or probe
     * id is missing, and an empty map when nothing matches or the query fails.
     */
    public Map<String, String> getAdditionalData(String moid, Long pollID, String siteID, String userName, String probeID) {
        Map<String, String> additionalData = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("select mo.displayname as modisplayname,graph.displayname,pd.protocol,graph.YAXISTEXT,mo.name as moname,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID ");
            String mspFilter = null;
            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                if (siteID == null || probeID == null) {
                    OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] Either siteID or probeID is not available ");
                    return null;
                }
                StringBuilder filter = new StringBuilder();
                // This query has no derived table, so the customer filter targets the mo alias and
                // the probe clause is joined with AND.
                filter.append(("-1".equals(siteID)) ? CustomerHandler.getInstance().getCustomerFilter("mo") : CustomerHandler.getInstance().getCustomerFilter("mo", Long.valueOf(siteID).longValue()));
                if (!"-1".equals(probeID)) {
                    filter.append(" AND mo.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                mspFilter = filter.toString();
                query.append(mspFilter);
            } else if (NmsUtil.isOPMCentral) {
                if (siteID == null) {
                    OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] siteID is not available ");
                    return null;
                }
                query.append(" AND mo.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName, psStmtValues, psStmtValTypes));
            }
            // The check looks for WHERE without surrounding spaces, so any WHERE the filters added
            // counts.
            if (query.indexOf("WHERE") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append("mo.MOID=? and pd.ID=? AND pd.NUMERICTYPE IN (1,3,-1) AND pd.SSAVE='true'");
            psStmtValues.add(Long.valueOf(moid));
            psStmtValTypes.add(ReportUtil.LONG);
            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[ForecastTrendUtil] :: additionaldata query is " + stmt.toString());

            rs = stmt.executeQuery();
            // Column order: 1 device display name, 2 graph display name, 3 protocol, 4 YAXISTEXT,
            // 5 device name, 6 graph type name, 7 polled-data name.
            if (rs.next()) {
                String graphDisplayname = rs.getString(2);
                String graphName = rs.getString(7);
                String graphType = rs.getString(6);
                if (graphType.equals("multiplenode")) {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(3) + ")";
                } else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(3) + ")";
                }
                // The arguments are passed in the order graph label, device display name, filling
                // the chartTitle pattern's first and second placeholders.
                Object[] args = {graphDisplayname, rs.getString(1)};
                additionalData.put("displayName", MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args));
                additionalData.put("source", rs.getString(5));
                additionalData.put("graphDisplayname", graphDisplayname);
                additionalData.put("type", "Device");
                additionalData.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time"));
                additionalData.put("yAxis", NmsUtil.GetString(rs.getString(4)));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return additionalData;
    }

    /**
     * Name-based variant for the monitor forecast path. The source entry is the given device name,
     * since this query does not select the managed-object name.
     */
    public Map<String, String> getAdditionalData(String deviceName, String policyName, String index, String userName) {
        Map<String, String> additionalData = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("select mo.displayname as modisplayname,graph.displayname,pd.protocol,graph.YAXISTEXT,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID ");
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName, psStmtValues, psStmtValTypes));
            }
            if (query.indexOf("WHERE") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append("mo.name=? and pd.name=? AND pd.POLICYNAME=? AND pd.NUMERICTYPE IN (1,3,-1) AND pd.SSAVE='true'");
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[ForecastTrendUtil] :: additionaldata query is " + stmt.toString());
            rs = stmt.executeQuery();
            if (rs.next()) {
                String graphDisplayname = rs.getString(2);
                // This query has no moname column: GRAPHTYPENAME is column 5, pd.NAME column 6
                String graphName = rs.getString(6);
                String graphType = rs.getString(5);
                if (graphType.equals("multiplenode")) {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(3) + ")";
                } else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(3) + ")";
                }
                Object[] args = {graphDisplayname, rs.getString(1)};
                additionalData.put("displayName", MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args));
                additionalData.put("source", deviceName);
                additionalData.put("graphDisplayname", graphDisplayname);
                additionalData.put("type", "Device");
                additionalData.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time"));
                additionalData.put("yAxis", NmsUtil.GetString(rs.getString(4)));

            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
        } finally {            
            try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return additionalData;
    }

    /**
     * Graph label for a device name and poll id, in the same format as the monitor listings.
     * Returns an empty string when nothing matches or the query fails.
     */
    public String getGraphDisplayName(final String deviceName, final Long pollID)
    {
        String graphDisplayname = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<Object> psStmtValues = new ArrayList<Object>();
        final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            // Columns: 1 graph display name, 2 protocol, 3 graph type name, 4 polled-data name.
            final StringBuilder query = new StringBuilder("select graph.displayname,pd.protocol,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID WHERE mo.name=? and pd.ID=?");
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                graphDisplayname = rs.getString(1);
                final String graphType = rs.getString(3);
                final String graphName = rs.getString(4);
                if (graphType.equals("multiplenode")) {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(2) + ")";
                }
                else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(2) + ")";
                }
                return graphDisplayname;
            }
        }
        catch (final Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
            return graphDisplayname;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (final Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return graphDisplayname;
    }

    /**
     * Same label as the poll-id overload, found by device name, instance and policy.
     */
    public String getGraphDisplayName(final String deviceName, final String policyName, final String index)
    {
        String graphDisplayname = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<Object> psStmtValues = new ArrayList<Object>();
        final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            final StringBuilder query = new StringBuilder("select graph.displayname,pd.protocol,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID WHERE mo.name=? and pd.NAME=? and pd.POLICYNAME=?");
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                graphDisplayname = rs.getString(1);
                final String graphType = rs.getString(3);
                final String graphName = rs.getString(4);
                if (graphType.equals("multiplenode")) {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(2) + ")";
                }
                else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(2) + ")";
                }
                return graphDisplayname;
            }
        }
        catch (final Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
            return graphDisplayname;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (final Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return graphDisplayname;
    }

    /**
     * Turns a forecast result map into table rows of three strings: time, collected value and
     * forecast value, with a dash in the column that does not apply. Collected rows come first,
     * then forecast rows. The forecast list starts with the last collected row, so that timestamp
     * appears once in each part. A failure is logged and the rows built so far are returned.
     */
    public List<List<String>> convertGraphDataToTableData(final Map<String, Object> forecastedGraphData, final String unit) {
        final List<List<String>> forecastedTableData = new ArrayList<List<String>>();
        // Uses the pattern dd MMM yyyy HH:mm aa z in the JVM default locale and time zone. One
        // formatter and one calendar are reused for every row of both series.
        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm aa z");
        final Calendar calendar = Calendar.getInstance();
        try {
            final List<List<Object>> dataCollectedValue = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
            final List<List<Object>> forecastedValue = (List<List<Object>>)forecastedGraphData.get("forecastedValues");
            final Integer numericType = (Integer)forecastedGraphData.get("numericType");
            if (dataCollectedValue != null && !dataCollectedValue.isEmpty()) {
                this.populateExportDataForDataCollected(dataCollectedValue, forecastedTableData, formatter, calendar, unit, numericType);
            }
            if (forecastedValue != null && !forecastedValue.isEmpty()) {
                this.populateExportDataForForecasted(forecastedValue, forecastedTableData, formatter, calendar, unit, numericType);
            }
        }
        catch (final Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in catch parseOutputDataForExporting", e);
        }
        return forecastedTableData;
    }

    /**
     * Writes one row per collected point: formatted time, value followed by a space and the unit,
     * and a dash for the forecast column.
     */
    private void populateExportDataForDataCollected(final List<List<Object>> inputData, final List<List<String>> outputData, final SimpleDateFormat formatter, final Calendar calendar, final String unit, final Integer numericType) {
        for (final List<Object> dcList : inputData) {
            final Long time = (Long)dcList.get(0);
            Object val = dcList.get(1);
            // Type 1 values are rounded half up before display: 12.5 with unit % becomes 13 %.
            // Other types keep the stored value as text.
            if (numericType == 1) {
                val = Math.round((double)val);
            }
            final List<String> temp = new ArrayList<String>();
            calendar.setTimeInMillis(time);
            temp.add(formatter.format(calendar.getTime()));
            temp.add(val + " " + unit);
            temp.add("-");
            outputData.add(temp);
        }
    }

    /**
     * Mirrors the collected-row builder, but puts the dash in the collected column and the value
     * with its unit in the forecast column.
     */
    private void populateExportDataForForecasted(final List<List<Object>> inputData, final List<List<String>> outputData, final SimpleDateFormat formatter, final Calendar calendar, final String unit, final Integer numericType) {
        for (final List<Object> fcList : inputData) {
            final Long time = (Long)fcList.get(0);
            Object val = fcList.get(1);
            if (numericType == 1) {
                val = Math.round((double)val);
            }
            final List<String> temp = new ArrayList<String>();
            calendar.setTimeInMillis(time);
            temp.add(formatter.format(calendar.getTime()));
            temp.add("-");
            temp.add(val + " " + unit);
            outputData.add(temp);
        }
    }

    /**
     * Chart input for ChartGenerator: one Properties per series holding Times as Long[], Values as
     * Double[], the series name and YAXISTEXT. maxVal and avg both point at the same values array.
     * The collected series comes first, then the forecast. A null or empty map, or one without
     * either list, yields an empty vector. Values are cast to Double, so rows must hold Double
     * values.
     */
    public Vector<Properties> parseGraphDataForExporting(final Map<String, Object> forecastedGraphData, final String unit) {
        final Vector<Properties> dataVector = new Vector<Properties>();
        if (forecastedGraphData != null && !forecastedGraphData.isEmpty()) {
            int count = 0;
            List<List<Object>> datacollectedValues = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
            if (datacollectedValues != null && !datacollectedValues.isEmpty()) {
                final int dcSize = datacollectedValues.size();
                final Long[] dcTime = new Long[dcSize];
                final Double[] dcValue = new Double[dcSize];
                for (final List<Object> dcList : datacollectedValues) {
                    dcTime[count] = (Long)dcList.get(0);
                    dcValue[count++] = (Double)dcList.get(1);
                }
                final Properties dcProps = new Properties();
                dcProps.put("Times", dcTime);
                dcProps.put("Values", dcValue);
                dcProps.put("seriesName", forecastedGraphData.get("datacollectedDisplay"));
                dcProps.put("YAXISTEXT", unit);
                dcProps.put("maxVal", dcValue);
                dcProps.put("avg", dcValue);
                dataVector.add(dcProps);
            }
            final List<List<Object>> forecastedValues = (List<List<Object>>)forecastedGraphData.get("forecastedValues");
            if (forecastedValues != null && !forecastedValues.isEmpty()) {
                final int fcSize = forecastedValues.size();
                final Long[] fcTime = new Long[fcSize];
                final Double[] fcValue = new Double[fcSize];
                // Reset so the forecast arrays fill from slot 0.
                count = 0;
                for (final List<Object> fcList : forecastedValues) {
                    fcTime[count] = (Long)fcList.get(0);
                    fcValue[count++] = (Double)fcList.get(1);
                }
                final Properties fcProps = new Properties();
                fcProps.put("Times", fcTime);
                fcProps.put("Values", fcValue);
                fcProps.put("seriesName", forecastedGraphData.get("expectedDisplay"));
                fcProps.put("YAXISTEXT", unit);
                fcProps.put("maxVal", fcValue);
                fcProps.put("avg", fcValue);
                dataVector.add(fcProps);
                return dataVector;
            }
        }
        return dataVector;
    }

    /**
     * Same series layout for CSV export, except Times are Double[] built from the long timestamps.
     * The map must not be null, since it is read before any check.
     */
    public Vector<Properties> parseGraphDataForExport(final Map<String, Object> forecastedGraphData, final String unit) {
        final Vector<Properties> dataVector = new Vector<Properties>();
        final List<List<Object>> datacollectedValues = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
        final List<List<Object>> forecastedValues = (List<List<Object>>)forecastedGraphData.get("forecastedValues");
        int count = 0;
        if (datacollectedValues != null && !datacollectedValues.isEmpty()) {
            final int dcSize = datacollectedValues.size();
            final Double[] dcTime = new Double[dcSize];
            final Double[] dcValue = new Double[dcSize];
            for (final List<Object> dcList : datacollectedValues) {
                dcTime[count] = new Long((long)dcList.get(0)).doubleValue();
                dcValue[count++] = (Double)dcList.get(1);
            }
            final Properties dcProps = new Properties();
            dcProps.put("Times", dcTime);
            dcProps.put("Values", dcValue);
            dcProps.put("seriesName", forecastedGraphData.get("datacollectedDisplay"));
            dcProps.put("YAXISTEXT", unit);
            dcProps.put("maxVal", dcValue);
            dcProps.put("avg", dcValue);
            dataVector.add(dcProps);
        }
        count = 0;
        if (forecastedValues != null && !forecastedValues.isEmpty()) {
            final int fcSize = forecastedValues.size();
            final Double[] fcTime = new Double[fcSize];
            final Double[] fcValue = new Double[fcSize];
            for (final List<Object> fcList : forecastedValues) {
                fcTime[count] = new Long((long)fcList.get(0)).doubleValue();
                fcValue[count++] = (Double)fcList.get(1);
            }
            final Properties fcProps = new Properties();
            fcProps.put("Times", fcTime);
            fcProps.put("Values", fcValue);
            fcProps.put("seriesName", forecastedGraphData.get("expectedDisplay"));
            fcProps.put("YAXISTEXT", unit);
            fcProps.put("maxVal", fcValue);
            fcProps.put("avg", fcValue);
            dataVector.add(fcProps);
        }
        return dataVector;
    }

    /**
     * True only when the user may see the site and the probe belongs to that site's customer. Any
     * exception, including a non-numeric probe id, yields false.
     */
    public boolean isAuthorizedRequest(final long userID, final long siteID, final String probeID) {
        try {
            return this.isAuthorizedUser(userID, siteID) && this.isAuthorizedCustomer(probeID, siteID);
        }
        catch (final Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in isAuthorizedRequest ", e);
            return false;
        }
    }

    /**
     * Access is granted when the user's customer list contains the requested id or -1, which opens
     * every customer. For example, list [4, 7] allows site 7 but not 9, while [-1] allows both.
     */
    private boolean isAuthorizedUser(final long userId, final long custId) throws Exception {
        boolean isAuthorized = false;
        final List<Long> customers = MSPUtil.getInstance().getCustomersForUser(userId);
        for (final Long customerId : customers) {
            if (customerId == -1L || custId == (long)customerId) {
                isAuthorized = true;
                break;
            }
        }
        return isAuthorized;
    }

    /**
     * Compares the probe's customer id from OpmeeHandler with the requested one. Long.valueOf
     * throws for a non-numeric probe id, which isAuthorizedRequest turns into false.
     */
    private boolean isAuthorizedCustomer(final String probeID, final long custId) {
        boolean isAuthorizedCustomer = false;
        final long customerID = OpmeeHandler.getInstance().getCustomerIDForProbe(Long.valueOf(probeID));
        if (customerID == custId) {
            isAuthorizedCustomer = true;
        }
        return isAuthorizedCustomer;
    }

    /**
     * Builds, without running, a query for one widget association with its default time period and
     * additional parameters. Both joins use ASSOCIATIONID and are left joins, so the association
     * row is kept when either related row is missing.
     */
    public SelectQuery getWidgetSQForShowEdit(final Long widgetAssocID) {
        final SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return sqi;
    }

    /**
     * Same shape as the show-edit query, adding the Widget row and ReportDefaultRange for the save
     * step.
     */
    public SelectQuery getWidgetSQForSaveEdit(final Long widgetAssocID) {
        final SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[] { "WIDGETID" }, new String[] { "WIDGETID" }, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultRange", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return sqi;
    }

    /**
     * Turns [time, value] lists into two-element arrays. Returns an empty list, never null, for
     * null or empty input; extra elements in a row are dropped.
     */
    public List<Object[]> convertListToArray(final List<List<Object>> forecastedValues) {
        final List<Object[]> newList = new ArrayList<Object[]>();
        if (forecastedValues == null || forecastedValues.isEmpty()) {
            return newList;
        }
        for (final List<Object> list : forecastedValues) {
            final Object[] strArr = { list.get(0), list.get(1) };
            newList.add(strArr);
        }
        return newList;
    }

    /**
     * Builds a device forecast chart and its CSV data for report export. props supplies
     * timePeriod, nameOfTheMO, graphName (the policy name), index, domainRange and
     * deviceDisplayName. The forecast runs through the name-based monitor overload for the current
     * API user. The result holds titles, times, imageFileName (NODATA unless a real chart file is
     * produced) and data. data is an empty Properties when the forecast reported an error or no
     * CSV data was made.
     */
    public Properties generateForecastChartsForGraph(final Properties props) {
        final String time = props.getProperty("timePeriod");
        final String deviceName = props.getProperty("nameOfTheMO");
        final String policyName = props.getProperty("graphName");
        final String index = props.getProperty("index");
        final Map<String, String> additionalData = this.getAdditionalData(deviceName, policyName, index, APIUtil.getInstance().getUserName());
        final Map<String, Object> forecastedGraphData = this.forecast(APIUtil.getInstance().getUserName(), deviceName, policyName, index, time);
        final String title = additionalData.get("displayName");
        final String graphDisplayname = additionalData.get("graphDisplayname");
        final Properties toRet = new Properties();
        toRet.put("Title", title);
        toRet.put("domainRange", props.getProperty("domainRange"));
        toRet.put("name", props.getProperty("deviceDisplayName"));
        toRet.put("graphName", graphDisplayname);
        toRet.put("GraphTitle", title);
        // Both forecast overloads return a map on every path, so these reads happen before the
        // error check without a null case.
        toRet.put("startTime", forecastedGraphData.get("startTime"));
        toRet.put("endTime", forecastedGraphData.get("endTime"));
        toRet.put("imageFileName", "NODATA");
        toRet.put("isForecast", "true");
        if (forecastedGraphData != null && forecastedGraphData.get("error") != null) {
            toRet.put("data", new Properties());
            return toRet;
        }
        final Vector<Properties> graphDataForExportingPDF = this.parseGraphDataForExporting(forecastedGraphData, additionalData.get("yAxis"));
        final Vector<Properties> graphDataForExportingXL = this.parseGraphDataForExport(forecastedGraphData, additionalData.get("yAxis"));
        final Hashtable chartConfig = new Hashtable();
        chartConfig.put("Width", "850");
        chartConfig.put("Height", "400");
        // start and end get the same current timestamp; the times drawn come from the series
        // arrays.
        final long dummyParam = System.currentTimeMillis();
        chartConfig.put("start", dummyParam + "");
        chartConfig.put("end", dummyParam + "");
        chartConfig.put("yaxisLabel", additionalData.get("yAxis"));
        chartConfig.put("isForecastTrendReport", true);
        chartConfig.put("trimMinMaxFromSeriesName", "true");
        // The chart vector (Long times) feeds the image, and the export vector (Double times)
        // feeds the CSV data.
        final String imageFileName = ChartGenerator.generateMultiLineChart("", graphDataForExportingPDF, null, null, chartConfig);
        final Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);
        // nodataareachart.png counts as no image, leaving NODATA in place.
        if (imageFileName != null && !imageFileName.equals("") && !imageFileName.equals("nodataareachart.png")) {
            toRet.put("imageFileName", imageFileName);
        }
        else {
            toRet.put("imageFileName", "NODATA");
        }
        if (data == null) {
            toRet.put("data", new Properties());
            return toRet;
        }
        toRet.put("data", data);
        return toRet;
    }

    /**
     * Interface counterpart of generateForecastChartsForGraph, using the scheduled-export
     * interface forecast. graphName must be one of the ten English keys below to get a display
     * name. It is also passed unchanged as the monitor name, which getValueColumn and
     * getInterfaceUnit compare with translated names.
     */
    public Properties generateForecastChartsForInterfaceGraph(Properties props){
        //time is the forecast period like day/week etc so pass it to the forecast method
        String time = props.getProperty("timePeriod");
        //nameOfTheMO is the device name
        String deviceName = props.getProperty("nameOfTheMO");
        String graphName = props.getProperty("graphName");
        Map<String, Object> forecastedGraphData = getForecastDataForInterface(deviceName, graphName, time);
        Map<String, String> interfaceDisplayNameMap = new HashMap<String, String>();
        interfaceDisplayNameMap.put("Interface Rx Traffic", NmsUtil.GetString("webclient.reports.type.interface_rx_traffic"));
        interfaceDisplayNameMap.put("Interface Tx Traffic", NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"));
        interfaceDisplayNameMap.put("Interface Rx Utilization", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization"));
        interfaceDisplayNameMap.put("Interface Tx Utilization", NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"));
        interfaceDisplayNameMap.put("Interface Rx Discards", NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"));
        interfaceDisplayNameMap.put("Interface Tx Discards", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards"));
        interfaceDisplayNameMap.put("Interface Rx Errors", NmsUtil.GetString("webclient.reports.type.interface_rx_errors"));
        interfaceDisplayNameMap.put("Interface Tx Errors", NmsUtil.GetString("webclient.reports.type.interface_tx_errors"));
        interfaceDisplayNameMap.put("Interface Rx Packets", NmsUtil.GetString("Rx\\ Packets"));
        interfaceDisplayNameMap.put("Interface Tx Packets", NmsUtil.GetString("Tx\\ Packets"));
        // An unknown graphName gives a null display name, which MessageFormat renders as the text
        // null in the title.
        String graphDisplayname = interfaceDisplayNameMap.get(graphName);
        String intfDisplayName = MODBUtil.getInstance().getDisplayName(deviceName);
        Object[] args = new Object[]{graphDisplayname, intfDisplayName};
        String title = MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args);

        Properties toRet = new Properties();

        toRet.put("domainRange", props.getProperty("domainRange"));
        toRet.put("name", props.getProperty("deviceDisplayName"));
        toRet.put("GraphTitle", title);
        toRet.put("Title", title);
        toRet.put("graphName", graphDisplayname);

        toRet.put("startTime", forecastedGraphData.get("startTime"));
        toRet.put("endTime", forecastedGraphData.get("endTime"));
        toRet.put("isForecast", "true");

        toRet.put("imageFileName", "NODATA");
        if(forecastedGraphData == null || forecastedGraphData.get("error") != null){
            toRet.put("data", new Properties());
            return toRet;
        }

        // The interface result carries its own translated yAxis, used for both export vectors and
        // the chart label.
        Vector<Properties> graphDataForExportingPDF = parseGraphDataForExporting(forecastedGraphData, (String) forecastedGraphData.get("yAxis"));
        Vector<Properties> graphDataForExportingXL = parseGraphDataForExport(forecastedGraphData, (String) forecastedGraphData.get("yAxis"));

        Hashtable chartConfig = new Hashtable();
        chartConfig.put("Width", "850");
        chartConfig.put("Height", "400");
        long dummyParam= System.currentTimeMillis();
        chartConfig.put("start", dummyParam+"");
        chartConfig.put("end", dummyParam+"");

        chartConfig.put("yaxisLabel", (String) forecastedGraphData.get("yAxis"));
        chartConfig.put("isForecastTrendReport", true);
        chartConfig.put("trimMinMaxFromSeriesName", "true");
        String imageFileName = ChartGenerator.generateMultiLineChart("", graphDataForExportingPDF, null, null, chartConfig);
        Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);

        if(imageFileName != null && !imageFileName.equals("") && !imageFileName.equals("nodataareachart.png")){
            toRet.put("imageFileName", imageFileName);
        }

        if(data == null){
            toRet.put("data", new Properties());
            return toRet;
        }

        toRet.put("data", data);                   // No I18N

        return toRet;
    }

    /**
     * XLS variant for interfaces. It writes graphName, GraphTitle, requestid, startTime, endTime,
     * isForecast and, when present, YAXISTEXT back into the caller's props. It returns a new
     * Properties keyed by the original graphName, holding Title and data. On an error or missing
     * CSV data, data is an empty Properties.
     */
    public Properties generateForecastDataForInterfaceXLS(Properties props){
        //time is the forecast period like day/week etc so pass it to the forecast method
        String time = props.getProperty("timePeriod");
        //nameOfTheMO is the device name
        String deviceName = props.getProperty("nameOfTheMO");
        String graphName = props.getProperty("graphName");
        Map<String, Object> forecastedGraphData = getForecastDataForInterface(deviceName, graphName, time);
        Map<String, String> interfaceDisplayNameMap = new HashMap<String, String>();
        interfaceDisplayNameMap.put("Interface Rx Traffic", NmsUtil.GetString("webclient.reports.type.interface_rx_traffic"));
        interfaceDisplayNameMap.put("Interface Tx Traffic", NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"));
        interfaceDisplayNameMap.put("Interface Rx Utilization", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization"));
        interfaceDisplayNameMap.put("Interface Tx Utilization", NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"));
        interfaceDisplayNameMap.put("Interface Rx Discards", NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"));
        interfaceDisplayNameMap.put("Interface Tx Discards", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards"));
        interfaceDisplayNameMap.put("Interface Rx Errors", NmsUtil.GetString("webclient.reports.type.interface_rx_errors"));
        interfaceDisplayNameMap.put("Interface Tx Errors", NmsUtil.GetString("webclient.reports.type.interface_tx_errors"));
        interfaceDisplayNameMap.put("Interface Rx Packets", NmsUtil.GetString("Rx\\ Packets"));
        interfaceDisplayNameMap.put("Interface Tx Packets", NmsUtil.GetString("Tx\\ Packets"));
        String graphDisplayname = interfaceDisplayNameMap.get(graphName);
        String intfDisplayName = MODBUtil.getInstance().getDisplayName(deviceName);
        Object[] args = new Object[]{graphDisplayname, intfDisplayName};
        String title = MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args);

        props.put("graphName", graphDisplayname);
        props.put("GraphTitle", title);
        props.put("requestid", "DynamicGraph");

        props.put("startTime", forecastedGraphData.get("startTime"));
        props.put("endTime", forecastedGraphData.get("endTime"));
        props.put("isForecast", "true");
        if(forecastedGraphData == null || forecastedGraphData.get("error") != null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            p.put(graphName, temp);
            return p;
        }

        if(forecastedGraphData.get("yAxis") != null){
        	props.put("YAXISTEXT", forecastedGraphData.get("yAxis"));
        }

        Vector<Properties> graphDataForExportingXL = parseGraphDataForExport(forecastedGraphData, (String) forecastedGraphData.get("yAxis"));
        Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);

        if(data == null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            p.put(graphName, temp);
            return p;
        }

        Properties parsedDataForXLS = null;

        // Two entries mean a collected and a forecast series are both present; parseCSVData then
        // pads both to the same rows in place.
        if(data != null && data.size() == 2){
            parseCSVData(data);
        }
        Properties temp = new Properties (); 
        temp.put("Title", title); 
        temp.put("data",data); 
        Properties toRet = new Properties ();
        toRet.put(graphName, temp);
        return toRet;
    }

    /**
     * XLS variant for device forecasts, keyed in the result by the raw policy name. Labels come
     * from getAdditionalData for the current API user; the other steps match the interface XLS
     * method.
     */
    public Properties generateForecastDataForXLS(Properties props){
        //time is the forecast period like day/week etc so pass it to the forecast method
        String time = props.getProperty("timePeriod");
        //nameOfTheMO is the device name
        String deviceName = props.getProperty("nameOfTheMO");
        //graphName is the policy name
        String policyName = props.getProperty("graphName");
        //index contains the instance

        String index = props.getProperty("index");
        Map<String, String> additionalData = getAdditionalData(deviceName, policyName, index, APIUtil.getInstance().getUserName());
        Map<String, Object> forecastedGraphData = forecast(APIUtil.getInstance().getUserName(), deviceName, policyName, index, time);
        String title=additionalData.get("displayName");
        String graphDisplayname=additionalData.get("graphDisplayname");
        props.put("graphName", graphDisplayname);
        props.put("GraphTitle", title);
        props.put("requestid", "DynamicGraph");

        props.put("startTime", forecastedGraphData.get("startTime"));
        props.put("endTime", forecastedGraphData.get("endTime"));
        props.put("isForecast", "true");
        if(forecastedGraphData == null || forecastedGraphData.get("error") != null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            p.put(policyName, temp);
            return p;
        }

        if(additionalData.get("yAxis") != null){
        	props.put("YAXISTEXT", additionalData.get("yAxis"));
        }

        Vector<Properties> graphDataForExportingXL = parseGraphDataForExport(forecastedGraphData, additionalData.get("yAxis"));
        Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);

        if(data == null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            p.put(policyName, temp);
            return p;
        }

        Properties parsedDataForXLS = null;

        if(data != null && data.size() == 2){
            parseCSVData(data);
        }
        Properties temp = new Properties (); 
        temp.put("Title", title); 
        temp.put("data",data); 
        Properties toRet = new Properties ();
        toRet.put(policyName, temp);
        return toRet;
    }

    /**
     * The ten translated interface monitor names, in the order getValueColumn tests them; these
     * are the names getValueColumn and getInterfaceUnit match.
     */
    public List<String> getInterfaceGraphNames(){
        List<String> interfaceNames = new ArrayList<String>();
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_rx_traffic"));
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards"));
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_rx_errors"));
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_tx_errors"));
        interfaceNames.add(NmsUtil.GetString("Rx\\ Packets"));
        interfaceNames.add(NmsUtil.GetString("Tx\\ Packets"));
        return interfaceNames;
    }

    /**
     * INSTANCE of the first ScheduledPDInstances row for the schedule, or an empty string when
     * none exists or the read fails.
     */
    public String getScheduledPDInstance(Long scheduleID){
        String graphName = "";
        try{
            SelectQuery selQ  = new SelectQueryImpl(new Table("ScheduledPDInstances"));
            selQ.addSelectColumn(new Column("ScheduledPDInstances", "*"));
            Criteria crit1 = new Criteria(new Column("ScheduledPDInstances", "SCHEDULEID"), scheduleID, QueryConstants.EQUAL); // NO I18N
            selQ.setCriteria(crit1);
            DataObject dObj = DataAccess.get(selQ);
            if(dObj != null && !dObj.isEmpty()){
                Iterator<Row> iter = dObj.getRows("ScheduledPDInstances");// No I18N
                if(iter.hasNext()) {
                    Row r = iter.next();
                    graphName = (String) r.get("INSTANCE");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return graphName;
    }

    /**
     * MOID of the first ScheduledMOIDs row for the schedule, or null. Several overloads share this
     * name: a Long argument selects this one, a String the interface-name lookup.
     */
    public Long getInterfaceMOID(Long scheduleID){
        Long moid = null;
        try{
            SelectQuery selQ  = new SelectQueryImpl(new Table("ScheduledMOIDs"));
            selQ.addSelectColumn(new Column("ScheduledMOIDs", "*"));
            Criteria crit1 = new Criteria(new Column("ScheduledMOIDs", "SCHEDULEID"), scheduleID, QueryConstants.EQUAL); // NO I18N
            selQ.setCriteria(crit1);
            DataObject dObj = DataAccess.get(selQ);
            if(dObj != null && !dObj.isEmpty()){
                Iterator<Row> iter = dObj.getRows("ScheduledMOIDs");// No I18N
                if(iter.hasNext()) {
                    Row r = iter.next();
                    moid = (Long) r.get("MOID");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return moid;
    }

    /**
     * Each series is a Properties of row Properties keyed by consecutive Integer indexes from 0,
     * each row holding Values, Date and Hours; a walk stops at the first missing index. With n
     * collected and m forecast rows, the forecast series is rebuilt as n blank rows with the
     * collected Date and Hours, then the forecast rows at n to n+m-1. The collected series gets m
     * blank rows at n to n+m-1 with the forecast Date and Hours. For example, 3 and 2 rows give
     * both series 5 rows.
     */
    private void parseCSVData (Properties data) { // This is to just change "Values" key to empty string if timestamp doesn't exist either in actual values or in forecasted values
        Properties dataCollecProp = (Properties) data.get(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
        Properties forecastProp = (Properties) data.get(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
        Properties newForecastProp = new Properties();
        int count =0;
        // get(count) autoboxes to Integer, matching keys stored as Integers; a series keyed any
        // other way would read as empty.
        Properties tempData = (Properties) dataCollecProp.get(count);
        while(tempData!= null){
            Properties props = new Properties();
            props.setProperty("Values", "");
            props.setProperty("Date", tempData.getProperty("Date"));
            props.setProperty("Hours", tempData.getProperty("Hours"));
            newForecastProp.put(count++, props);
            tempData = (Properties) dataCollecProp.get(count);
        }

        count = 0;
        tempData = (Properties) forecastProp.get(count);
        // dcSize is the collected row count n, read before any padding is added to the collected
        // series.
        int dcSize = dataCollecProp.size();
        while(tempData != null){
            newForecastProp.put(dcSize++, tempData);
            tempData = (Properties) forecastProp.get(++count);
        }

        // Still n, since the collected series has not changed yet; its padding is appended from
        // here.
        int dcRow = dataCollecProp.size();
        count = 0;
        tempData = (Properties) forecastProp.get(count);
        while(tempData != null){
            Properties props = new Properties();
            props.setProperty("Values", "");
            props.setProperty("Date", tempData.getProperty("Date"));
            props.setProperty("Hours", tempData.getProperty("Hours"));
            dataCollecProp.put(dcRow++, props);
            tempData = (Properties) forecastProp.get(++count);
        }

        data.put(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"), dataCollecProp);
        data.put(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"), newForecastProp);
    }

    /**
     * NAME and DISPLAYNAME of one managed object, or an empty map when none matches or the query
     * fails.
     */
    public Map<String, String> getMODetails(long moid) {
        Map<String, String> moDetails = new HashMap<String, String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String query = "select NAME,DISPLAYNAME from ManagedObject where MOID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, moid);
            rs = stmt.executeQuery();
            if(rs.next()){
                moDetails.put("NAME", rs.getString(1));
                moDetails.put("DISPLAYNAME", rs.getString(2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }


        return moDetails;
    }

    /**
     * Poll id of the device's polled data with this instance and policy. Returns null when none
     * matches or on error; the first row wins if several match.
     */
    public Long getPollID(Long moid, String index, String policyName){
        Map<String, String> moDetails = new HashMap<String, String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String query = "select pd.ID from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT where mo.MOID=? AND pd.NAME=? AND pd.POLICYNAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, moid);
            stmt.setString(2, index);
            stmt.setString(3, policyName);

            rs = stmt.executeQuery();
            if(rs.next()){
                return rs.getLong(1);
            }else{
                return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Rounds the value column of both series in place to Long. Math.round rounds half up: 12.5
     * becomes 13 and -2.5 becomes -2.
     */
    public void convertDoubleToLong(Map<String, Object> forecastedGraphData){
        List<List<Object>> dataCollectedValue = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
        List<List<Object>> forecastedValue = (List<List<Object>>)forecastedGraphData.get("forecastedValues");

        if(dataCollectedValue != null && !dataCollectedValue.isEmpty()){
            convertDataFromDoubleToLong(dataCollectedValue);
        }
        if(forecastedValue != null && !forecastedValue.isEmpty()){
            convertDataFromDoubleToLong(forecastedValue);
        }
    }

    /**
     * Values are read through Number, so rows already holding Long values keep the same number.
     */
    private void convertDataFromDoubleToLong(List<List<Object>> data){
        for(List<Object> list : data){
            Object val =list.get(1);
            // The forecast's first row is the last collected row itself, so it may be rounded already.
            list.set(1, Math.round(((Number)val).doubleValue()));
        }
    }
    
}
