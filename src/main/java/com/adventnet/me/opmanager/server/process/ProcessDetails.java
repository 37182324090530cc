/*
 * Describes one process, either as sampled (path, arguments, CPU, memory and absolute memory) or
 * as configured for monitoring (name, display name, path, arguments and two match flags). It
 * decides through equals whether a configured entry matches another process. Every constructor
 * except the empty one trims the path and arguments and turns null into an empty string. The
 * configured object's own flags and arguments drive the comparison, so the result can differ
 * depending on which object equals is called on.
 */
package com.adventnet.me.opmanager.server.process;

public class ProcessDetails 
{
    public String name;
    public String dispName;
    public String processPath;
    public String processArgs;
    public long processID=0;
    /**
     * Set only by the constructors that take a name; the usage constructor and the empty one leave
     * both false, so such an object's equals accepts any ProcessDetails.
     */
    boolean matchPath;
    boolean matchArgs;
    public float memUtil;
    public float cpuUtil;
    public long absMem;
    
    public ProcessDetails() {
    }
    public ProcessDetails(String processPath,String processArgs, float memUtil, float cpuUtil,long absMem) {
        
        this.processPath=processPath!=null?processPath.trim():"";
        if(processArgs!=null && processArgs.length()>1000)
        {
        	// Keeps the first 999 characters, so 1500-character arguments are stored as 999
        	// characters before trimming.
        	processArgs=processArgs.substring(0, 999);
        }
        this.processArgs=processArgs!=null?processArgs.trim():"";
        this.memUtil = memUtil;
        this.cpuUtil = cpuUtil;
        this.absMem = absMem;
    }
    
    public ProcessDetails(String name,String processPath,String processArgs,boolean matchPath,boolean matchArgs) {
        this.name=name;
        this.processPath=processPath!=null?processPath.trim():"";
        if(processArgs!=null && processArgs.length()>1000)
        {
        	processArgs=processArgs.substring(0, 999);
        }
        this.processArgs=processArgs!=null?processArgs.trim():"";
        this.matchPath=matchPath;
        this.matchArgs=matchArgs;
    }
    public ProcessDetails(String name,String dispName,String processPath,String processArgs,boolean matchPath,boolean matchArgs) {
        this.name=name;
        this.dispName=dispName;
        this.processPath=processPath!=null?processPath.trim():"";
        if(processArgs!=null && processArgs.length()>1000)
        {
        	processArgs=processArgs.substring(0, 999);
        }
        this.processArgs=processArgs!=null?processArgs.trim():"";
        this.matchPath=matchPath;
        this.matchArgs=matchArgs;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this==obj)
        {
            return true;
        }
        
        if(!(obj instanceof ProcessDetails))
        {
            return false;
        }
        ProcessDetails against = (ProcessDetails) obj;
        // "specificMatch" is 13 characters long, so "specificMatch-Xmx" looks for "-Xmx" in the
        // other arguments; this containment test is case-sensitive, unlike the ignore-case
        // comparison below.
        if(processArgs.startsWith("specificMatch") && matchArgs)
        {
            // Arguments after the "specificMatch" prefix only need to be contained in the other process's arguments
            return ((matchPath?processPath.equalsIgnoreCase(against.processPath):true)
		&& ((against.processArgs.indexOf(processArgs.substring(13)) != -1)));
        }
        else
        {
        	// A disabled flag makes its half of the test pass, and the other object's flags are
        	// never read.
        	return ((matchPath?processPath.equalsIgnoreCase(against.processPath):true) && 
        		(matchArgs?processArgs.equalsIgnoreCase(against.processArgs):true));
        }
        
    }
}
