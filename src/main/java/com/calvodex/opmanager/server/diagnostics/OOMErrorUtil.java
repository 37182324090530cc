/*
 * Proposes and applies a larger JVM maximum heap after out-of-memory trouble, and restarts the
 * server so the new value takes effect. On first use, the singleton constructor deletes old dump
 * files and reads the running JVM's -Xmx and -Xms values. It also reads physical RAM and derives a
 * heap ceiling and a proposed new heap, all held in static fields that every later call shares.
 * updateHeapSize or updateJvmHeapSize then rewrites the wrapper.java.maxmemory line of the wrapper
 * configuration, backing the file up first and copying the backup back if the rewrite throws.
 * updateJvmPermSize similarly rewrites the MaxPermSize flag, but only on Windows.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tanukisoftware.wrapper.WrapperManager;

public class OOMErrorUtil {
    
    	/**
    	 * Lazily created singleton; volatile so the double-checked creation in getInstance
    	 * publishes a fully constructed instance to other threads.
    	 */
    	private static volatile OOMErrorUtil oomErrUtil = null;

    	private String wrapperFile = FileConstants.WRAPPER_CONF_FILE;
    	
    	/**
    	 * Megabytes taken from the JVM's -Xmx argument, or -1 when no argument matches the
    	 * "m"-suffixed form.
    	 */
    	private static int prevJvmHeap = -1;
        private static int prevJvmMinHeap = -1;

    	/*
    	* This is the current configured jvm heap; it starts as prevJvmHeap but changes
    	* once a new heap size has been written to the configuration
    	*/
    	private static int currConfJvmHeap = -1;

    	/**
    	 * Proposed maximum heap in megabytes, set by calculateNewJvmHeap or passed in through
    	 * updateHeapSize.
    	 */
    	private static int newJvmHeap = -1;
		private static int maxJvmHeap = -1;
    	/**
    	 * Default used only until getSystemRAMSize replaces it with the measured physical memory
    	 * in megabytes.
    	 */
    	private static int systemRAMMemory = 4096;

    	private boolean isWinServer;
   	 	private boolean is64Bit;
    	
    	public static OOMErrorUtil  getInstance(){
		if(oomErrUtil == null){
	    			synchronized(OOMErrorUtil.class){
	    				// The second null check inside the lock stops two threads that both saw
	    				// null from each building an instance.
	    				oomErrUtil = (oomErrUtil == null) ? new OOMErrorUtil() : oomErrUtil;
	    			}
	    	}
		return oomErrUtil;
	}
	private OOMErrorUtil(){
        String osName = System.getProperty("os.name").toLowerCase();
        this.isWinServer = osName.startsWith("win");
		// Runs the whole measurement and calculation once, so every static value is filled before
		// the first caller reads it.
		initOOMEParams();
	}
	
	/**
	 * The order matters: the heap and RAM values must be read before maxJvmHeap is derived, and
	 * calculateNewJvmHeap must come last because it reads all of them.
	 */
	private void initOOMEParams(){
	        
		deleteUnwantedDumps("dump","hprof");
		deleteUnwantedDumps("dump","txt");
		deleteUnwantedDumps("bin","hprof");
        	
        	final String  jvm= System.getProperty("sun.arch.data.model").trim();
        	is64Bit = jvm.equals("64");
			
			readPreviousJvmHeap();
			getSystemRAMSize();
			
         	// On 64 bits the ceiling leaves 1024 MB of RAM free, so 16384 MB of RAM gives 15360;
         	// on 32 bits it is fixed at 3072 MB.
         	maxJvmHeap = is64Bit ? (systemRAMMemory - 1024) : 3072;
			calculateNewJvmHeap();
		
	}
	
/*deleteUnwantedDumps(): Deletes the older files with the given extension from the given
sub directory of AIM_ROOT, keeping only the newest ones (2 in "bin", 5 elsewhere) */
              void deleteUnwantedDumps(String dir ,String ext){
                        // The directory is resolved under NmsUtil.AIM_ROOT; if it is missing or
                        // unreadable, listFiles returns null and the method returns without
                        // deleting anything.
                        File dirFiles=new File(NmsUtil.AIM_ROOT+File.separator+dir);
                	
                        try {
                        	File[] files = dirFiles.listFiles(new FilenameFilter() {

    							
    							public boolean accept(File dir, String fileName) {
    								return fileName.endsWith("."+ext);
    							}
    						});
                            if(files == null || files.length == 0){
                            	return;
                            }
                            // Sorts oldest first, so the loop deletes from the front and the
                            // newest files survive.
                            Arrays.sort(files , new Comparator<File>(){

    							
    							public int compare(File f1, File f2) {

    								return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
    							}
                            	
                            });
                            
                            int numOfFiles = files.length;
                            int filesToBeKept = "bin".equals(dir) ? 2 : 5;
                            // For example, seven .hprof files in "dump" with five kept deletes the
                            // two oldest; with five or fewer files the loop never runs.
                            for(int i=0; i<numOfFiles - filesToBeKept; i++){
    							
    							String fileName = files[i].getName();
    							OpManagerLogger.printLog(1, "OOMErrorUtil :::: Deleting  "+fileName);
    							files[i].delete();
    						}
                        	
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
         }
         
         Integer readPreviousJvmHeap(){
			
			try{
				final RuntimeMXBean memMXBean = ManagementFactory.getRuntimeMXBean();
				final List<String> jvmArgs = memMXBean.getInputArguments();
				
				// Only megabyte values such as -Xmx2048m match, so a value like -Xmx2g leaves the
				// fields at -1; find() matches anywhere in the argument, and a later matching
				// argument overwrites an earlier one.
				Pattern xmxPattern = Pattern.compile("Xmx(\\d+)m");
				Pattern xmsPattern = Pattern.compile("Xms(\\d+)m");

				for(String jvmArg : jvmArgs){
				
					Matcher xmxMatcher = xmxPattern.matcher(jvmArg);
					Matcher xmsMatcher = xmsPattern.matcher(jvmArg);

					if(xmxMatcher.find()){
						prevJvmHeap = Integer.parseInt(xmxMatcher.group(1));
					
						currConfJvmHeap = prevJvmHeap;
					}
					if(xmsMatcher.find()){
						prevJvmMinHeap = Integer.parseInt(xmsMatcher.group(1));
					}
				}
			}
			catch(Exception ex){ex.printStackTrace();}
			
			return prevJvmHeap;
		}
         
        Integer getSystemRAMSize() {
			
    			Long sysRamMemoryInLong;
    			OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    			long physicalMemorySize = os.getTotalPhysicalMemorySize();
    			// Integer division from bytes to megabytes, so 17179869184 bytes becomes 16384.
    			sysRamMemoryInLong = physicalMemorySize / 1024L / 1024L;
    			systemRAMMemory = sysRamMemoryInLong.intValue();
			return systemRAMMemory;
		}
        
        Integer calculateNewJvmHeap(){
        	try{
	    		
				OpManagerLogger.printLog(1, "OOMErrorUtil :::: Previous Configured Jvm HeapSize "+prevJvmHeap+"MB");
				OpManagerLogger.printLog(1, "OOMErrorUtil :::: Max Jvm HeapSize In MB "+maxJvmHeap+"MB");
				OpManagerLogger.printLog(1, "OOMErrorUtil :::: RAM Size In MB "+systemRAMMemory+"MB");
        		
        		// Grows the heap by 1024 MB, capped at the ceiling. With a ceiling of 7168, a
        		// previous heap of 2048 gives 3072, 6656 gives 7680 capped to 7168, and 7168 or
        		// more gives 7168. A previous heap of -1 gives 1023.
        		if(prevJvmHeap < maxJvmHeap){
		    		int memSize = prevJvmHeap + 1024 ;
					memSize = (memSize>maxJvmHeap) ? maxJvmHeap : memSize;
		    		newJvmHeap = memSize;
            		}
            		else{
                		newJvmHeap = maxJvmHeap;
            		}
            		
            		OpManagerLogger.printLog(1, "OOMErrorUtil :::: New Jvm HeapSize "+newJvmHeap+"MB");
			
			}
        	catch(Exception ex){
				ex.printStackTrace();
				newJvmHeap = prevJvmHeap;
			}
        	
			return newJvmHeap;	
		}
        
        public int getJvmMinHeap(){
            return this.prevJvmMinHeap;
        }
        
    	public Properties getHeapSizeValues(){
		final Properties props = new Properties();
		// All values are stored as strings, and -1 means the value was not found; jvmMinHeap and
		// prevJvmMinHeap carry the same number.
		props.setProperty("prevJvmHeap", prevJvmHeap+"");
		props.setProperty("newJvmHeap", newJvmHeap+"");
		props.setProperty("currConfJvmHeap", currConfJvmHeap+"");
        props.setProperty("prevJvmMinHeap", prevJvmMinHeap+"");
		props.setProperty("jvmMinHeap", prevJvmMinHeap+"");
		props.setProperty("jvmMaxHeap", maxJvmHeap+"");
		return props;
	}
    	
    	public boolean updateHeapSize(Integer newJvmHeapSize){
		// Null or -1 asks for the computed value; any other number overrides it, and
		// updateJvmHeapSize then checks its range.
		newJvmHeap = (newJvmHeapSize != null && newJvmHeapSize != -1) ? newJvmHeapSize : calculateNewJvmHeap();
    		return updateJvmHeapSize();
    	}
    	
    	public boolean isValidNewJvmHeap(int jvmHeapVal){
		// Accepts values strictly above the -Xms value and up to the ceiling inclusive, so it
		// rejects a value equal to the minimum that updateJvmHeapSize itself would accept.
		return (prevJvmMinHeap < jvmHeapVal && jvmHeapVal <= maxJvmHeap) ? true : false;
	}
    	
    	public boolean updateJvmHeapSize(){

		boolean isUpdated = false;

		try{

			// A value outside the range from the minimum heap to the ceiling returns false without
			// touching the file.
			if(prevJvmMinHeap <= newJvmHeap && newJvmHeap <= maxJvmHeap){

				// If the running heap is already at or above the ceiling, nothing is written, yet
				// true is returned.
				if(prevJvmHeap >= maxJvmHeap){
					return true;
				}
				else if(newJvmHeap <= maxJvmHeap && prevJvmHeap < maxJvmHeap){

					String containsStr,replaceStr;

					containsStr = "wrapper.java.maxmemory";
					replaceStr = "wrapper.java.maxmemory="+newJvmHeap;
					
					isUpdated = updateJvmHeapSizeInFile(wrapperFile, true, containsStr, replaceStr);
		
					if(isUpdated){
						OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory "+ replaceStr + "updated in "+wrapperFile );
					}
					else{
						OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory updation failed "+ replaceStr + "in "+wrapperFile );
					}
					
					// Once the write has been attempted the method returns true whether or not it
					// succeeded; isUpdated only decides whether currConfJvmHeap and
					// OpManagerUtil.jvmConf record the change.
					if(isUpdated) {
						currConfJvmHeap = newJvmHeap;
						OpManagerUtil.jvmConf = Boolean.TRUE;
					}
					return true;
				}
				else{
					OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory already reached its Max value:::: newJVMHeapSize :"+newJvmHeap );
				}
			}
			else{
				return Boolean.FALSE;
			}
		}
		catch(Exception ex){ex.printStackTrace();}
		return isUpdated;
	}

	/**
	 * Reads the whole file into memory before reopening it for writing, so the output always has
	 * "\n" line endings. If anything throws, the _backUp copy is copied back over the file.
	 */
	private boolean updateJvmHeapSizeInFile(String fileName, boolean isWrapper, String containsStr, String replaceStr){

		FileReader inputFileReader = null;
		boolean toRet = false;
		
		try{
	
			/*
		 	* Backup the file before updating it
		 	* */
			backUpFile(fileName);
			
			File processFile  = new  File(fileName);
			inputFileReader   = new  FileReader(processFile);
			BufferedReader reader = new BufferedReader(inputFileReader);
			String inLine = "";
			StringBuilder wholeLines = new StringBuilder();

			while ((inLine = reader.readLine()) != null) {

				if(inLine.contains(containsStr)) {
					if(isWrapper) {
						// In wrapper mode every line containing containsStr, including any
						// commented-out one, is replaced whole by replaceStr.
						inLine = replaceStr;
					}
					else {
						// Splices the -Xmx flag in place: in "java -Xmx1024m -cp" the search for
						// "m" starts past "-Xm" and finds the unit letter, so replaceStr
						// "-Xmx2048m" yields "java -Xmx2048m -cp".
						int totalLen = inLine.length();
						int startIndex = inLine.indexOf("-Xmx");
						int endIndex = inLine.indexOf("m",startIndex + 3);
						inLine = inLine.substring(0,startIndex) + replaceStr + inLine.substring(endIndex+1,totalLen);
					}
				}				
				
				wholeLines.append(inLine).append("\n");
			}
			
			reader.close();
			
			FileWriter outFileWriter = new FileWriter(processFile);

			outFileWriter.write(wholeLines.toString());

			outFileWriter.close();
			toRet = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
			/*
			 * If updation is failed revert the file
			 * */
			revertFile(fileName);
		}
		
		return toRet;
	}

    public boolean getRestartFlag(){
			
		Object restartFlag = OpManagerServerUtil.getSystemSettings().get("RESTART_ON_OOME");
		
		// Only a stored String equal to "true" enables restart; a missing setting, or any other
		// value or type, gives false.
		return "true".equals(restartFlag);
	}
    	
    	public void restartOpManagerServer(){

		try{
            		
			String isService = System.getProperty("com.adventnet.me.opmanager.service");
            		
			// In service mode the Tanuki wrapper restarts the JVM; otherwise the console shutdown
			// path is taken with the restart status.
			if("true".equals(isService)){

				try{
				OpManagerLogger.printLog(1, "OOMErrorUtil :::: Restarting OpManager  in Service Mode");
                		WrapperManager.restart();
            			}
            			catch(Exception ex){
					ex.printStackTrace();
				}
			}
			else{
				OpManagerLogger.printLog(1, "OOMErrorUtil :::: Restarting OpManager  in Console Mode");
                new ShutDownServer().shutDownNMSServer(true, 121);// 121 is the exit status code that requests a restart
            		}
		}
		catch(Exception ex){ex.printStackTrace();}
	}
    
    private boolean backUpFile(String fileName){
        // revertFile uses the same suffix, so it restores exactly the copy that backUpFile made.
        String backupFileAppend = "_backUp";
        try{
            OpmCommonUtil.copyFile(fileName, fileName+backupFileAppend, true);
            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
    
    private boolean revertFile(String fileName){
        String backupFileAppend = "_backUp";
        try{
            OpmCommonUtil.copyFile(fileName+backupFileAppend, fileName, true);
            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
	
	public boolean updateJvmPermSize(){
			
		boolean isUpdated = false;
			
		try{
			// Runs only when os.name starts with "win", as recorded in the constructor; elsewhere
			// it returns false. This path takes no new backup before writing.
			if(this.isWinServer){
					
				String containsString,replaceString;
				containsString = "-XX:MaxPermSize=";
				replaceString = "-XX:MaxPermSize=1536m";
					
				isUpdated = updateJvmPermSizeInFile(wrapperFile, true, containsString, replaceString);
			}
		}
		catch(Exception ex){ex.printStackTrace();}
		return isUpdated;
	}
	
	private boolean updateJvmPermSizeInFile(String fileName, boolean isWrapper, String containsStr, String replaceStr){
		FileReader inputFileReader = null;
		boolean toRet = false;
		try{

			File processFile  = new  File(fileName);
			inputFileReader   = new  FileReader(processFile);
			BufferedReader reader = new BufferedReader(inputFileReader);
			String inLine = "";
			StringBuilder wholeLines = new StringBuilder();

			while ((inLine = reader.readLine()) != null) {

				if(inLine.contains(containsStr)) {
					if(isWrapper) {
						int total = inLine.length();
						int start = inLine.indexOf("-XX:MaxPermSize=");
						int end = inLine.indexOf("m",start + 3);
						// In wrapper mode the text before the flag is kept, and the flag plus
						// everything after it on that line becomes replaceStr.
						inLine = inLine.substring(0,start) + replaceStr + inLine.substring(total);						
					}
					else {
						int totalLen = inLine.length();
						int startIndex = inLine.indexOf("-XX:MaxPermSize=");
						// The search starts after the 16-character "-XX:MaxPermSize=", so
						// "-XX:MaxPermSize=512m" is replaced by the new flag, keeping the text on
						// either side.
						int endIndex = inLine.indexOf("m",startIndex + 16);
						inLine = inLine.substring(0,startIndex) + replaceStr + inLine.substring(endIndex+1,totalLen);
					}
				}
				wholeLines.append(inLine).append("\n");
			}
			reader.close();
			
			FileWriter outFileWriter = new FileWriter(processFile);

			outFileWriter.write(wholeLines.toString());

			outFileWriter.close();
			toRet = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
			/*
			 * If updation is failed revert the file
			 * */
			revertFile(fileName);
		}
		
		return toRet;
	}

}
