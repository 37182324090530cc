/*
 * Loads ping settings into static fields shared across the server. The properties file's
 * non-blank, non-comment lines are read into one text block, values are pulled out with a
 * key=value regex, and the numeric counts are clamped. Regexes for response time and packet loss
 * are then compiled for the current OS only. On Windows it also runs System32 PING.exe against
 * loopback to decide whether the ping command gets that directory as a prefix, and stores the
 * outcome as the systemRootPath setting. The patterns stay null until initPingParams has run.
 */
package com.me.opmanager.server.statuspoll;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the ping parameters and patterns from the Ping.properties file
 */
public abstract class PingPatternHandler implements DefaultPingPatterns
{
    /**
     * Overwritten by setCommonParams and then clamped to 1..4, and raised to at least 2 on
     * non-Windows systems.
     */
    protected static int count = 4;
	protected static int successCount = 0;
	protected static int failureCount = 0;
	public static int retryPacketCount = 4;
    protected static int timeout = 0;
    protected static int retries = 0;
    protected static String packetSize = null;
    protected static boolean useICMPForIntf = false;
    protected static String pingPropsTable = "PingSettings";
    protected static String replyFrom;
    protected static String bytes;
    protected static String unix_matcher;
    protected static String ttlExpiredString=null;
    /**
     * Only the current OS's pair is compiled; the other pair stays null.
     */
    public static Pattern windows_PacketLossPattern;
    public static Pattern windows_ResponseTimePattern;
    public static Pattern unix_PacketLossPattern;
    public static Pattern unix_ResponseTimePattern;
    
    
    /**
     * Throws PingPatternException when the file can't be read or a required key for this OS is
     * missing.
     */
    protected static void initPingParams() throws PingPatternException
    {
      setParams();
    }
    
    private static void setParams() throws PingPatternException{
       // The file is read once, and the same text feeds both the common and the OS-specific
       // parsing.
       String text = getPingPropertyAsText();
       setCommonParams(text);
       boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
       if ( windows )
       {
            setWinParams(text);
       }
       else
       {
           setUnixParams(text);
       }
    }
    
    private static void setCommonParams(String text)
    {
       packetSize = getValue(text,"packetSize", null);
            try
            {
                // Missing keys default to count 1, successCount 0, failureCount 0, timeout 1 and
                // retries 0. A non-numeric value stops the remaining parses, leaving later fields
                // at their earlier values.
                count = Integer.parseInt(getValue(text,"count","1"));
                successCount = Integer.parseInt(getValue(text,"successCount","0"));
				failureCount = Integer.parseInt(getValue(text,"failureCount","0"));
				// When leeEnabled is set, LEE_PING_COUNT overrides count. Its default of 1 becomes
				// 1 on Windows and 2 elsewhere, and any other value is used as given before
				// clamping.
				if(NmsUtil.leeEnabled) {
					int lee_count = Integer.parseInt(System.getProperty("LEE_PING_COUNT","1"));
					boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
					count = lee_count == 1 ? (windows ? 1 : 2) : lee_count;
				}
                timeout = Integer.parseInt(getValue(text,"timeout","1"));
                retries = Integer.parseInt(getValue(text,"retries","0"));
            }
            catch ( NumberFormatException nfe )
            {
                nfe.printStackTrace();
            }
            // Clamping runs after parsing and any override, so the logged values are already
            // within range.
            checkIfProperValue();
			OpManagerLogger.printLog(1, "PingPatternHandler :: packet count :: "+count+" timeout :: "+timeout+"  retries :: "+retries);
    
    }
    
    /**
     * Returns toRet unchanged when the key is absent. Only a missing key falls back; a present key
     * returns whatever follows the '='.
     */
    private static String getValue(String text, String name, String toRet)
    {
        try
        {
            toRet = getMatchString(text,name);
        }
        catch ( PingPatternException e )
        {}
        return toRet;
        
    }
    
    private static void setWinParams(String text) throws PingPatternException 
    {
        // ReplyFrom, bytes and both Windows pattern keys are required; a missing one aborts
        // initPingParams.
        replyFrom = getMatchString(text, "ReplyFrom");
        bytes = getMatchString(text, "bytes");
        try
        {
            // The TTL-expired text is optional and is left null when absent.
            ttlExpiredString = getMatchString(text, "Windows_ttlExpired");
        }
        catch ( PingPatternException e )
        {
            ttlExpiredString = null;
        }
        String responseTime = getMatchString(text, "Windows_ResponseTime");
        String packetLoss = getMatchString(text, "Windows_PacketLoss");
        // With Windows_ResponseTime=Average, "Average=4ms" matches and group 1 captures "4". One
        // punctuation character must sit directly between the label and the number.
        windows_ResponseTimePattern = Pattern.compile(responseTime + "\\p{Punct}(\\d+)ms",Pattern.CASE_INSENSITIVE);
        windows_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + packetLoss, Pattern.CASE_INSENSITIVE);
		    // For language "sp", a literal % must separate the number from the loss label, instead
		    // of any punctuation character.
		    if (NmsUtil.language !=null && "sp".equalsIgnoreCase(NmsUtil.language))
		    {
        		windows_PacketLossPattern = Pattern.compile("(\\d+)%" + packetLoss,Pattern.CASE_INSENSITIVE);	
			}
        // Must follow the assignment of bytes, because setWinPath uses bytes as the regex to test
        // PING.exe output.
        setWinPath();
    }
    
    private static void setUnixParams(String text) throws PingPatternException 
    {
	        // Values of 1 are raised to 2 after clamping, so count ends up between 2 and 4 here.
	        successCount = successCount==1?2:successCount;
            count = count==1?2:count;
            unix_matcher = getMatchString(text,"Unix_Matcher");
            // All whitespace is stripped from the labels, so "packet loss" becomes "packetloss"
            // before compiling.
            String responseTime = getMatchString(text,"Unix_ResponseTime").replaceAll("\\s+","");
            String packetLoss = getMatchString(text,"Unix_PacketLoss").replaceAll("\\s+","");
            unix_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}"+packetLoss,Pattern.CASE_INSENSITIVE);
            // On macOS the label must be followed by '='. Group 1 captures the numeric time and
            // group 2 the word directly after it. Elsewhere the unix matcher text, with whitespace
            // removed, must follow.
            if(System.getProperty("os.name").toLowerCase().startsWith("mac")){
            	unix_ResponseTimePattern = Pattern.compile(responseTime +"=(\\d+.?\\d+)(\\w+)",Pattern.CASE_INSENSITIVE);
            }else{
            	unix_ResponseTimePattern = Pattern.compile(responseTime +"\\p{Punct}(\\d+.?\\d+)(\\w+)"+unix_matcher.replaceAll("\\s+", ""),Pattern.CASE_INSENSITIVE);
            }
            // Unix systems record systemRootDisabled rather than probing a path.
            updateSysRootPath("systemRootDisabled");
    }
    
    /**
     * Parses the content and give the matching string expression for the key
     * 
     * @param output The content to parse
     * @param match The key expression
     */
    private static String getMatchString(String output,String match) throws PingPatternException
    {
		String NL = System.getProperty("line.separator");
        try
        {
            // The key is used as a regex prefix, and '.' stops at the line end, so group 1 is the
            // rest of the first matching line. For example, "count=3" yields "3".
            Pattern pt = Pattern.compile(match+"=(.*)"+NL+"*",Pattern.MULTILINE);
            Matcher mt = pt.matcher(output);
            if(mt.find())
            {
            	return mt.group(1);
            }
            else
                throw new PingPatternException("No matcher property for "+match+" in Conf\\Ping.properties");
        }
        catch ( PatternSyntaxException pex )
        {
            // An invalid regex built from the key is rethrown as PingPatternException with the
            // original as cause.
            throw new PingPatternException(pex.getMessage(),pex);
        }
    }
        
    
    /**
     * The content is read from the Ping.properties file and returned as a String Object
     */
    private static String getPingPropertyAsText() throws PingPatternException
    {
        String toRet = "";
        InputStream is = null;
        try
        {
            is = new FileInputStream(FileConstants.PING_PROPERTIES);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder text = new StringBuilder();
            String NL = System.getProperty("line.separator");
            String line = null;
            while ((line = br.readLine()) != null)
            {
                // Blank lines and lines starting with # are dropped, and kept lines are rejoined
                // with the platform line separator.
                if(!line.trim().equals("")&&!line.startsWith("#"))
				text.append(line+NL);
            }
            toRet = text.toString();
        }
        catch ( IOException io )
        {
            // Read failures surface as PingPatternException, which makes initPingParams fail.
            throw(new PingPatternException(io.getMessage(),io));
        }
        finally
        {
            try
            {
                if ( is != null )
                    is.close();
            }
            catch ( IOException e )
            {}
        }
        return toRet;
    }

   public static boolean useICMPForIntf(){
       return useICMPForIntf;
   }
   
   /**
    * Builds the System32 path from %SystemRoot%. If PING.exe is absent it records "false" but
    * still attempts the run. The probe's verdict then decides both the stored setting and the ping
    * command prefix.
    */
   public static void setWinPath()
   {
       String winpath = System.getenv("SystemRoot")+File.separator+"System32"+File.separator;
       boolean fileExists = new File(winpath+"PING.exe").exists();
       if(!fileExists){
            DiscoveryAPI.println(1, "File does not exist in path --  "+winpath);
            OpManagerLogger.printLog(1, "File does not exist in path --  "+winpath);
            updateSysRootPath("false");
       }
       List<String> commandToBeExecuted = new ArrayList<>();
       commandToBeExecuted.add(winpath+"PING.exe");
       commandToBeExecuted.add("127.0.0.1");
       ProcessBuilder processBuilder = new ProcessBuilder(commandToBeExecuted);
       Process process = null;
       BufferedReader br = null;
       BufferedReader brr = null;
       InputStreamReader tst = null;
       String output = "";
       try {
           process = processBuilder.start();
           br = new BufferedReader(new InputStreamReader(process.getInputStream()));
           String str = null;
           while ((str = br.readLine()) != null) {
               // Lines are concatenated without separators, so the bytes regex is tested against
               // one continuous string.
               output = output + str;
           }
       } catch (Exception ex) {
           ex.printStackTrace();
           if (process != null) {
               process.destroy();
           }
       } finally {
           try {
               if(br!=null){
                   br.close();
               }
           } catch (IOException ex) {
           ex.printStackTrace();
           }
       }
       OpManagerLogger.printLog(4, "output --- "+output);
       // Ping counts as working when the configured bytes text appears anywhere in the loopback
       // output.
       boolean isPing = Pattern.compile(bytes,Pattern.MULTILINE).matcher(output).find();
       OpManagerLogger.printLog(1, "isPing --  "+isPing+", winpath -- "+winpath+",Pattern --- "+Pattern.compile(bytes,Pattern.MULTILINE).matcher(output).find());
       String propval = isPing?"true":"false";
       updateSysRootPath(propval);
       // An empty default path leaves ping_CMD unprefixed, relying on the command being found by
       // name.
       OpManagerPing.windows_DEFAULTPATH = isPing?winpath:"";
       OpManagerPing.ping_CMD = OpManagerPing.windows_DEFAULTPATH + OpManagerPing.ping_CMD;
   }
   
   public static void updateSysRootPath(String propval)
   {
       try
       {
           // The setting is also pushed through updateSystemSettings only when checkAndSaveProp
           // returns a non-null value that differs from propval. Failures are printed and
           // swallowed.
           String sysRootPath = OpManagerServerUtil.checkAndSaveProp("systemRootPath",propval);
           OpManagerServerUtil opmsUtil = new OpManagerServerUtil();
           if(sysRootPath!=null){
               if(!sysRootPath.equals(propval)){
                    Properties sysProps = new Properties();
                    sysProps.setProperty("systemRootPath", propval);
                    opmsUtil.updateSystemSettings(sysProps);
               }
           }
       }
       catch ( Exception ex )
       {
           ex.printStackTrace();
       }
    }
    
	  /**
	   * Ranges: count 1..4, retries 0..4 and timeout 1..20. A negative successCount or
	   * failureCount becomes 1, not 0, and values above 4 become 4. packetSize is kept as a string
	   * within 1..500, and blank becomes null. For example, timeout 30 becomes 20 and successCount
	   * -2 becomes 1. A non-numeric packetSize is caught and left unchanged, after the other
	   * fields are already clamped.
	   */
	  private static void checkIfProperValue() {
		  	OpManagerLogger.printLog(1, "checkIfProperValue() start count --- "+count+", successCount --- "+successCount+", failureCount --- "+failureCount+", retries --- "+retries+", timeout --- "+timeout+", packetSize --- "+packetSize);
		  	try {
				count =  count < 1 ? 1 : (count > 4 ? 4 : count);
				successCount = successCount < 0 ? 1 : (successCount > 4 ? 4 :successCount );
				failureCount = failureCount < 0 ? 1 : (failureCount > 4 ? 4 :failureCount );
				retries = retries < 0 ? 0 : (retries > 4 ? 4 :retries );
				timeout = timeout < 1 ? 1 : (timeout > 20 ? 20 :timeout );
				packetSize = (packetSize != null) && !("".equals(packetSize.trim())) ? (Integer.parseInt(packetSize) < 1 ? "1" : (Integer.parseInt(packetSize) > 500 ? "500" :packetSize)) : null;
			}catch(Exception e){
				e.printStackTrace();
			}
			OpManagerLogger.printLog(1, "checkIfProperValue() end count --- "+count+", successCount --- "+successCount+", failureCount --- "+failureCount+", retries --- "+retries+", timeout --- "+timeout+", packetSize --- "+packetSize);
     }
}
