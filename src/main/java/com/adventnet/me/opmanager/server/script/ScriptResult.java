/*
 * Holds the outcome of one script poll: script id, exit code, user and error messages, raw output,
 * data parsed from output lines, polling timing and a flag asking to stop data collection.
 * Handlers fill it through setters. setDataMap turns each output line into one instance-value
 * entry whose value type follows dataType.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PollingInfo;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptResult {
    
    private long scriptID;
    private int exitCode;
    /**
     * 1 parses values as long integers, 2 keeps them as text, and any other value parses them as
     * double. Set it before the first setDataMap call, because entries already stored are not
     * converted.
     */
    private int dataType=1;
    private String message = new String();
    private Map dataMap=null;
    private String errMessage;
    private String output;
    /**
     * Matches one whitespace character; setDataMap uses it to find the last whitespace in a line.
     */
    private Pattern p = Pattern.compile("\\s");
    private boolean stopDataColl=Boolean.FALSE;
    PollingInfo pinfo=null;
    
    public void setScriptID(long scriptID){
        this.scriptID=scriptID;
    }
    
    public long getScriptID(){
        return scriptID;
    }
    
    public void setExitCode(int exitCode){
        this.exitCode=exitCode;
    }
    
    public void setDataType(int dataType){
        this.dataType=dataType;
    }
    
    public int getDataType(){
        return dataType;
    }
    
    public void setMessage(String message){
        this.message=message;
    }
    
    /**
     * Splits the trimmed line just after its last whitespace character: the part before, trimmed,
     * is the instance and the rest is the value. Example: C: Drive 42 gives instance C: Drive and
     * value 42. A line with no whitespace or an unparsable value is logged and skipped, and a
     * repeated instance replaces the earlier value.
     */
    public void setDataMap(String dataLine){
        try{
            if(dataMap==null){
                if(dataType==1)
                    dataMap=new HashMap();
                else if(dataType==2)
                    dataMap=new HashMap();
                else
                    dataMap=new HashMap();
            }
            String dataLineTrim=dataLine.trim();
            Matcher m=p.matcher(dataLineTrim);
            int offset=0;
            while (m.find()) {
                offset = m.end();
            }
            if(offset==0) throw new Exception();
            String instance=dataLineTrim.substring(0, offset).trim();
            String strValue=dataLineTrim.substring(offset);
            if(dataType==1){
                // Parsing follows the default locale's grouping and decimal symbols and reads only
                // a leading number, so 42ms gives 42.
                NumberFormat nf=NumberFormat.getInstance();
                nf.setParseIntegerOnly(true);
                Long value=nf.parse(strValue).longValue(); //integer-only parsing stops at the decimal separator
                dataMap.put(instance,value);
            }
            else if(dataType==2){
                String value=strValue;
                dataMap.put(instance,value);
            }else{
                NumberFormat nf=NumberFormat.getInstance();
                Double value=nf.parse(strValue).doubleValue();
                dataMap.put(instance,value);
            }
        }catch(Exception e){
            e.printStackTrace();
            OpManagerLogger.printErr(1, "SCRIPT: Exception occured in parsing data. "+dataLine, e);
        }
    }
    
    public int getExitCode(){
        return exitCode;
    }
    
    public String getMessage(){
        return message;
    }
    
    public Map getDataMap(){
        return dataMap;
    }
    
    public void setErrMessage(String errMessage){
        this.errMessage=errMessage;
    }
    
    public String getErrMessage(){
        return errMessage;
    }
    
    public void setOutput(String output){
        this.output=output;
    }
    
    public String getOutput(){
        return output;
    }
    
    public void setPollInfo(PollingInfo pinfo){
        this.pinfo=pinfo;
    }
    
    public PollingInfo getPollInfo(){
        return pinfo;
    }
    public boolean canStopDataColl() {
    	return stopDataColl;
    }
    public void setStopDataColl(boolean b){
    	stopDataColl=b;
    }
    
    /**
     * Built through Properties, so the text uses its brace form with no fixed key order.
     * isPollFailed appears only when the watchdog is enabled, and missing raw output shows as
     * NULL.
     */
    @Override
    public String toString(){
        Properties result = new Properties();
        result.setProperty("scriptID", String.valueOf(scriptID)); //NO I18N
        result.setProperty("exitcode", String.valueOf(exitCode)); //NO I18N
        result.setProperty("message", message); //NO I18N
        result.setProperty("Data", (dataMap != null) ? dataMap.toString() : "");//NO I18N
        if (FailedPDUtil.isWatchDogEnabled()) {
            result.setProperty("isPollFailed", Boolean.toString(stopDataColl)); //NO I18N
        }
        if(output!=null)
            result.setProperty("RawData", output); //NO I18N
        else
            result.setProperty("RawData", "NULL"); //NO I18N
        
        return result.toString();
    }

}
