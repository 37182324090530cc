/*
 * Classifies how a port's status changed between two polls and keeps the severities and TopoAPI
 * the checks need. The single instance, built by the synchronized getInstance, reads the
 * severities and then blocks until TopoAPI is available. checkPortStatus takes the previous value
 * as a severity and the current one as a port status code.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

public class PortStatusHandler implements SwitchStatusConstants{
    
    private static PortStatusHandler handle = null;
    TopoAPI tApi;
    int clearSeverity;
    int attentionSeverity;
    int majorSeverity;
    int criticalSeverity;
    
    private PortStatusHandler(){
        SeverityIterator iter = SeverityInfo.getInstance().getIterator();
 		iter.moveToHighest();
 		criticalSeverity = iter.getCurrent();
 		iter.moveToClear();
 		clearSeverity = iter.getCurrent();
 		iter.moveToClear();
 		attentionSeverity = iter.getPrevious(2);
		iter.moveToClear();
 		majorSeverity = iter.getPrevious(3);
		
		// Sleeps 100 ms after each attempt, including the one that succeeds, and never gives up.
		while(tApi == null) { //wait until the TopoAPI is available
		    tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		    try{
		        Thread.sleep(100);
		    }catch(Exception e){}
		}
    }
    
    public static synchronized PortStatusHandler getInstance(){
        if(handle == null)
            handle = new PortStatusHandler();
        return handle;
    }
	
	public int getMajorSeverity(){
		return majorSeverity;
	}
	
	public int getClearSeverity(){
		return clearSeverity;
	}
	
	public TopoAPI getTopoAPI(){
		return tApi;
	}

    /**
     * Severities other than clear, major and attention, critical among them, become PORT_UNKNOWN.
     * So a previous critical with a current PORT_DOWN gives PORT_WENT_DOWN, while a previous
     * attention with a current PORT_DOWN falls through to PORT_UNCHANGED.
     */
    public int checkPortStatus(int prevStatus , int currStatus){
        //map the previous severity onto the interface status codes
        if(prevStatus == clearSeverity) prevStatus = PORT_UP;
        else if(prevStatus == majorSeverity) prevStatus = PORT_DOWN;
        else if(prevStatus == attentionSeverity) prevStatus = PORT_ATTENTION;
        else //default
            prevStatus = PORT_UNKNOWN;
        
        if(currStatus == prevStatus){
        	if(currStatus == PORT_DOWN)
            	return PORT_STILL_DOWN;
            else return PORT_UNCHANGED;
        }
        else if(currStatus == PORT_UP){
            if(prevStatus == PORT_DOWN || prevStatus == PORT_UNKNOWN)
                return PORT_CAME_UP;
            else if(prevStatus == PORT_ATTENTION)
                return PORT_RECOVERED;
        }
        else if(currStatus == PORT_DOWN){
            if(prevStatus == PORT_UP || prevStatus == PORT_UNKNOWN)
                return PORT_WENT_DOWN;
        }
        
        return PORT_UNCHANGED; //play safe
    }
}
