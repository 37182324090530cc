/*
 * Records alerts in the AlertHistory table, where a row with endtime -1 is an open alert for its
 * entity. At construction it reads office hours per business view, holiday dates and weekend days
 * from CustomerReport.xml. A worker thread then takes each queued alert and acts on its severity.
 * Severity 5 closes the open row with the office-hours downtime and a reinstate count, and -1
 * deletes every row for the entity. Any other severity inserts a new open row when none exists and
 * otherwise updates who. Because the single worker takes alerts in arrival order, an alert must be
 * queued before its clear for the clear to find the open row.
 */
package com.adventnet.me.opmanager.server.alert;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class acts as middle man between alertsListner and AlertHistory Table, which handles the record and update of alert history
 * 
 * Alerts are queued in a BlockingQueue and written to the DB by a background thread.
 * 
 */
public class AlertRecord {
	
	/**
	 * Unbounded queue, so put never waits for space.
	 */
	BlockingQueue<Properties> queue=new LinkedBlockingQueue<Properties>();
	/**
	 * Created lazily under getInstance's lock, so only one instance and one worker thread exist.
	 */
	private static AlertRecord handle = null;
	
	private Thread alertThread=null;
	
	/**
	 * Keys are the BVName name attribute with "_bv" appended. Values are the OHTime text, which
	 * officeHourCalc splits on '-' into a start and an end time.
	 */
	Map<String, String> bViewMap = new HashMap<String, String>();
	
	/**
	 * Holiday dates are stored as text and compared with each day formatted as yyyy/MM/dd.
	 */
	List holidaysList = new ArrayList();
	/**
	 * Holds Calendar.DAY_OF_WEEK numbers, where 1 is Sunday and 7 is Saturday.
	 */
	List weedEndDays = new ArrayList();
	
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.me.opmanager.server.alert.AlertRecord");
	
	/**
	 * Any failure, such as a missing file, a missing Holidays or Weekends element (item(0) gives
	 * null), or a non-numeric day, is logged as file-not-found. Entries added before the failure
	 * are kept.
	 */
	private void initialize() {
		try {
			String filePath = FileConstants.CONF_DIR+"\\CustomerReport.xml";
			Document doc = XmlUtil.parseXML(new File(filePath));
			NodeList BVNames = doc.getElementsByTagName("BVName");
			for(int i=0;i<BVNames.getLength();i++) {
				Node n = BVNames.item(i);
				if(n.getNodeType()==Node.ELEMENT_NODE) {
					Element e = (Element) n;
					List list = new ArrayList();
					String name = e.getAttribute("name").concat("_bv");
					bViewMap.put(name,e.getAttribute("OHTime"));
				}
				
			}
			
			Node Holidays = doc.getElementsByTagName("Holidays").item(0);
			if(Holidays.getNodeType()==Node.ELEMENT_NODE) {
				// Child nodes include whitespace text between elements; trimming and skipping
				// empty text drops those.
				NodeList dates = Holidays.getChildNodes();
				for(int j=0;j<dates.getLength();j++) {
					String date = dates.item(j).getTextContent().trim();
					if(date!=null && !(date.isEmpty())) {
						 holidaysList.add(date);
					}
				}
			}
			
			Node weekEnds = doc.getElementsByTagName("Weekends").item(0);
			if(weekEnds.getNodeType()==Node.ELEMENT_NODE) {
				NodeList days = weekEnds.getChildNodes();
				for(int i=0;i<days.getLength();i++) {
					String day = days.item(i).getTextContent().trim();
					if(day!=null && !(day.isEmpty())) {
						weedEndDays.add(Integer.parseInt(day));
						
					}
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"CustomerReport file not found");
		}
	}
	
	/**
	 * Configuration is loaded before the thread starts, so the worker sees the filled map and
	 * lists.
	 */
	private AlertRecord() {
		if(alertThread == null) {
			initialize();
			Runnable runnableObj = () -> { 
				notifyAlert();
			};
			alertThread= new Thread(runnableObj);
			alertThread.start();
		}
	}
	
	public static synchronized AlertRecord getInstance() {
		if(handle == null) {
			handle=new AlertRecord();
		}
		return handle;
	}
	
	
	/**
	 * A null alert is ignored; if the put is interrupted, the alert is lost after the stack trace
	 * is printed.
	 */
	public void addAlertTOQueue(Properties alert) {
		try {
			if(alert!=null) {
				queue.put(alert);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns the STARTTIME of the entity's open row, or 0 when none exists or the query fails. If
	 * several rows are open, the first one returned is used.
	 */
	private long getStartTime(String entity) {
		ResultSet rs=null;
		PreparedStatement ps=null;
		try{
			 NmsUtil.relapi.getConnectionPool();
			 ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("Select STARTTIME from AlertHistory where entity=? and endTIme=-1");
			 ps.setString(1, entity);
			 rs = ps.executeQuery();
			if(rs.next()){
				long result = rs.getLong("STARTTIME");
				return result;
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
            try {rs.close();}catch(Exception e){}
            try {ps.close();}catch(Exception e){}
        }
		return 0l;
	}
	
	/**
	 * Returns the PERIOD of the polled-data row, or 0 when it is absent or on error. Callers
	 * multiply it by 1000, treating it as seconds.
	 */
	private long getPollInterval(long pollID) {
		ResultSet rs=null;
		Statement st=null;
		try{
			NmsUtil.relapi.getConnectionPool();
			 st = ConnectionPool.getInstance().getRestAPIConnection().createStatement();
			 rs = st.executeQuery("Select PERIOD from POLLEDDATA where ID="+pollID);
				if(rs.next()){
					long result = rs.getLong("PERIOD");
					return result;
				}
		}catch(Exception e) {
			e.printStackTrace();
		}
		finally{
            try {rs.close();}catch(Exception e){}
            try {st.close();}catch(Exception e){}
        }
		return 0l;
	}
	private void notifyAlert(Properties alert) {
		 String entity = alert.getProperty("entity");
		 String query= "";
		 List<String> params = new ArrayList<String>();
		 // A null severity throws here; the worker loop prints the exception and moves on to the
		 // next alert.
		 if(alert.getProperty("severity").equals("5")) {
			 long startTime = getStartTime(entity);
			 // Downtime counts only office minutes between the open row's start and the alert's
			 // modTime, returned in milliseconds.
			 long offDuration = officeHourCalc(startTime, Long.parseLong(alert.getProperty("modTime")),alert.getProperty("source"));
			 String reinstate="";
			 if(alert.getProperty("pollid") != null && !"-1".equals(alert.getProperty("pollid"))) {
                 long pollInterval = getPollInterval(Long.parseLong(alert.getProperty("pollid")));
                 if(pollInterval !=0l)
                 reinstate = " ,REINSTATES="+(offDuration/(pollInterval*1000));
			 }
			 query = "update AlertHistory set endTime="+alert.getProperty("modTime")+",OHDURATION ="+offDuration+reinstate+" where entity=? and endtime=-1";
			 params.add(entity);
		 }else if(alert.getProperty("severity").equals("-1")) {
		     query ="Delete from AlertHistory where entity=?";
		     params.add(entity);
		 }else if(!(checkAlertStatus(entity))){
		     String pollid = "-1";
		     if(alert.getProperty("pollid")!=null) {
		         pollid = alert.getProperty("pollid");
		     }
		     PreparedStatement ps = null;
		        // starttime is the processing time, not the alert's modTime.
		        query ="Insert into AlertHistory (entity , source , Message,pollid,starttime) VALUES (?,?"  + ", ? ,?,"+ System.currentTimeMillis()+")";
		        try{
            		ps = NmsUtil.relapi.getPreparedStatement(query);
            		ps.setString(1,entity);
            		ps.setString(2,alert.getProperty("source"));
            		ps.setString(3,alert.getProperty("message"));
            		// A non-numeric pollid throws NumberFormatException, which is printed, and no
            		// row is inserted.
            		ps.setLong(4,Long.parseLong(pollid.trim()));
            		ps.execute();
            	        
            	}catch(Exception ex){
            		ex.printStackTrace();
            	}finally{
                if(ps != null){
                    try{
            			ps.close();
            		}catch(Exception ex){
            			ex.printStackTrace();
            		}
            	}
            }
		     // The insert uses its own statement above, so the shared execution below is skipped.
		     return;
		 }else {
		     query ="update AlertHistory set who=? where entity=? and endtime=-1";
		     params.add(alert.getProperty("who"));
		     params.add(entity);
		 }
		 
		 PreparedStatement statement = null;
		 try {
			 statement = NmsUtil.relapi.getPreparedStatement(query);
			 // Parameters are bound in the order each branch added them.
			 for(int i=0;i<params.size();i++) {
				 statement.setString(i+1, params.get(i));
			 }
			 statement.execute();
		 }catch(Exception e) {
			 e.printStackTrace();
		 }finally {
			 if(statement != null) {
				 try {
					 statement.close();
				 }catch(Exception e) {
					 e.printStackTrace();
				 }
			 }
		 }
		 
		}
    
/**
 * Counts office minutes between two instants, skipping weekend days and holidays, and returns them
 * in milliseconds. The window defaults to 09:00 to 17:00 unless the source's group has an OHTime
 * entry. Example: start Monday 10:00, end Tuesday 12:00, no holidays: Monday adds 10:00 to 17:00 =
 * 420, Tuesday adds 09:00 to 12:00 = 180, total 600 minutes = 36,000,000 ms.
 */
private long officeHourCalc(long stmil,long admil,String source) {
long totalhours = 0l;// total office minutes, starts at zero
    try {
        String BVstartTime = "09:00:00";// variable to store office startTime
        String BVendTime = "17:00:00";//variable to store office endTime
        String bv = getBvforSource(source);
        if(bv !=null && bViewMap.containsKey(bv)) {
            String time = bViewMap.get(bv);
            // Expects "start-end" text that LocalTime.parse accepts; without a '-' the index error
            // is caught and the method returns 0.
            String[] timePeriod = time.split("-");
            BVstartTime = timePeriod[0];
            BVendTime = timePeriod[1];
        }
        Calendar startDate = Calendar.getInstance();//start date
        Calendar endDate = Calendar.getInstance();//end date
        
        
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
        
        Calendar dayCursor = Calendar.getInstance();//iterator
        
        startDate.setTime(new Date(stmil));
        endDate.setTime(new Date(admil));
        
        // Formatting and parsing back truncates each instant to local midnight so whole days can
        // be compared with the cursor.
        Date startYMD = dayFormat.parse(dayFormat.format(startDate.getTime()));
        Date endYMD = dayFormat.parse(dayFormat.format(endDate.getTime()));
        
        dayCursor.setTime(dayFormat.parse(dayFormat.format(startDate.getTime())));
        
        LocalTime bvStrat = LocalTime.parse(BVstartTime);
        LocalTime bvEndt = LocalTime.parse(BVendTime);
        
        // Calendar.HOUR runs from 0 to 11, so adding 12 for PM yields 24-hour time, e.g. 3 PM
        // becomes 15.
        LocalTime startTIme = LocalTime.of(startDate.get(Calendar.AM_PM) == Calendar.AM ? startDate.get(Calendar.HOUR) : startDate.get(Calendar.HOUR)+12, startDate.get(Calendar.MINUTE), startDate.get(Calendar.SECOND));
        LocalTime endTIme = LocalTime.of(endDate.get(Calendar.AM_PM) == Calendar.AM ? endDate.get(Calendar.HOUR) : endDate.get(Calendar.HOUR)+12,  endDate.get(Calendar.MINUTE), endDate.get(Calendar.SECOND));
        
        long workingTime = ChronoUnit.MINUTES.between(bvStrat, bvEndt);
        
        // Clamping keeps partial days inside the window, e.g. a start at 07:30 counts from 09:00
        // and an end at 18:00 counts until 17:00.
        if(startTIme.isBefore(bvStrat)) {
            startTIme = bvStrat;
        }
        
        if(startTIme.isAfter(bvEndt)) {
            startTIme = bvEndt;
        }
        
        if(endTIme.isAfter(bvEndt)) {
            endTIme = bvEndt;
        }
        
        if(endTIme.isBefore(bvStrat)) {
            endTIme = bvStrat;
        }
        
        // The loop compares against the end instant, not its day, so an end exactly at midnight
        // leaves that day uncounted.
        while (dayCursor.getTime().before(endDate.getTime())) {
            String currdate = dayFormat.format(dayCursor.getTime());
            // Weekend days and holidays add nothing.
            if (weedEndDays.contains(dayCursor.get(Calendar.DAY_OF_WEEK)) || holidaysList.contains(currdate)) {

            } else {
                if (!dayCursor.getTime().equals(startYMD) && !dayCursor.getTime().equals(endYMD)) {
                    // days strictly between start and end count as a full working day
                    totalhours = totalhours + workingTime;
                } else if ((dayCursor.getTime().equals(startYMD) && !dayCursor.getTime().equals(endYMD))) {
                    totalhours = totalhours +   ChronoUnit.MINUTES.between(startTIme, bvEndt);
                } else if ((!dayCursor.getTime().equals(startYMD) && dayCursor.getTime().equals(endYMD))) {
                    totalhours = totalhours + ChronoUnit.MINUTES.between(bvStrat, endTIme);
                } else {
                    totalhours = totalhours +  ChronoUnit.MINUTES.between(startTIme, endTIme);
                }
            }
            dayCursor.add(Calendar.DATE, 1); // incrementing cursor by one day
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    // totalhours holds minutes, so 60 * 1000 converts them to milliseconds.
    return totalhours * 60 * 1000;// total office time in milliseconds
}
	
	/**
	 * True when the entity has at least one open row; false when it has none or the query fails.
	 */
	private boolean checkAlertStatus(String entity) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = "Select count(*) as count from AlertHistory where entity=? and endtime=-1";
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setString(1, entity);
			rs =  ps.executeQuery();
			
			if(rs!=null && rs.next() && (rs.getInt("count")!=0)) {
				return true;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
            try {rs.close();}catch(Exception e){}
            try {ps.close();}catch(Exception e){}
        }
		return false;
	}
	
	/**
	 * Runs for the life of the process. An exception from one alert is printed and the loop
	 * continues with the next alert.
	 */
	private void notifyAlert() {
		while(true) {
    		try {
    			Properties alert = queue.take();
    			notifyAlert(alert);
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
		}
	}
	
	/**
	 * Returns the first group name listing source as a member, or null when there is none or the
	 * query fails. officeHourCalc finds hours only when that name matches a bViewMap key,
	 * including its "_bv" suffix.
	 */
	private String getBvforSource(String source) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = "Select Name from GROUPTABLE where MEMBERNAME=?";
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setString(1, source);
			rs =  ps.executeQuery();
			
			if(rs!=null && rs.next() && (rs.getString("Name")!=null)) {
				String bvName = rs.getString("Name");//orginal bv name
				return bvName;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
            try {rs.close();}catch(Exception e){}
            try {ps.close();}catch(Exception e){}
        }
		return null;
	}

}
