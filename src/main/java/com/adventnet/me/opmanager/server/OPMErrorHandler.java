/*
 * Handles uncaught throwables by printing their stack trace. For an OutOfMemoryError only, it also
 * writes a resource report between tilde lines to the process's standard output. On Windows the
 * report adds the total fixed-disk size and the physical RAM, read through WMI queries on the
 * local host. On every platform it adds the JVM heap figures. The report ends with the marker line
 * OpMCrash-OOM, which is printed even when gathering the figures throws.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

public class OPMErrorHandler implements Thread.UncaughtExceptionHandler{
	private PrintStream out;
	 
	 /**
	  * Writes to the raw standard output descriptor rather than System.out, so the report still
	  * reaches stdout if System.out has been redirected; autoflush sends each println out at once.
	  */
	 OPMErrorHandler(){
		 FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
		 out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);
	}
	 public void uncaughtException(Thread t,Throwable e)
	 {
		 e.printStackTrace();
		 if(e instanceof OutOfMemoryError) {
			 try {
				String hostName =  InetAddress.getLocalHost().getHostName();
				out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
				if(System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
					
					
					ArrayList variableColumnsDisk = new ArrayList() ;
					variableColumnsDisk.add("Size");
					// DriveType=3 limits the query to local fixed disks; each returned row is a
					// Vector whose first element is that disk's Size in bytes, as a string.
					Vector diskSizeVector = OpManagerUtil.getInstance().getWMIData(hostName,"Win32_LogicalDisk",variableColumnsDisk,"DriveType=3");
	    			Double totalDiskSize = 0.0;
					NumberFormat formatter = new DecimalFormat("#0.00");
					if (!diskSizeVector.isEmpty()) {
						for (int i = 0; i < diskSizeVector.size(); i++) {
							Vector diskSizeVector1 = (Vector) diskSizeVector.get(i);
							String diskSizeinBStr = (String) diskSizeVector1.get(0);
							Double diskSizeinB = Double.parseDouble(diskSizeinBStr);
							totalDiskSize = totalDiskSize + diskSizeinB;
						}
					}
					// Converts bytes to GB, for example 536870912000 / 1073741824 = 500.00.
					Double diskSizeinGB = totalDiskSize / (1024 * 1024 * 1024);
					
					out.println("HARD DISK SIZE = " + formatter.format(diskSizeinGB) + " GB");
					
					//Get ram size
	    			ArrayList varColumnDisk = new ArrayList() ;
					varColumnDisk.add("TotalVisibleMemorySize");
					Vector diskSizeVec = OpManagerUtil.getInstance().getWMIData(hostName,"Win32_OperatingSystem",varColumnDisk,null);
					Vector diskSizeVector2 = (Vector) diskSizeVec.get(0);
					String memorySize = (String) diskSizeVector2.get(0);
					if(memorySize != null)
					{
						Double diskSizeinB = Double.parseDouble(memorySize);
						// TotalVisibleMemorySize is reported in kilobytes, so dividing by
						// 1024*1024 gives GB, for example 8388608 gives 8.00.
						Double ramSizeinGB = diskSizeinB / (1024 * 1024);
						
						out.println("RAM SIZE = " + formatter.format(ramSizeinGB) + " GB");
					}
				}
				Runtime rt = Runtime.getRuntime();
				long totalMemory = rt.totalMemory();
			    long freeMemory = rt.freeMemory();
			    long usedMemory = totalMemory - freeMemory;
				// Integer division truncates the value, so 1610612736 bytes prints as 1536 MB.
				out.println("TOTAL JVM HEAP SIZE = "+ totalMemory/1024/1024 + " MB");
				out.println("USED JVM HEAP SIZE = "+ usedMemory/1024/1024 + " MB");
				out.println("FREE JVM HEAP SIZE = "+ freeMemory/1024/1024 + " MB");
				out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			 } 
			 catch (Exception ex) {				
					ex.printStackTrace();
			 }
			 out.println("OpMCrash-OOM");
		 }
		
	}

}
