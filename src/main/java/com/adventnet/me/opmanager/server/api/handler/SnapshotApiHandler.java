/*
 * Serves the HTTP API for snapshot dashboards and their custom association settings, reading and
 * writing the Snapshot, SnapshotAssociation and CustomSnapAssociation tables through DataAccess.
 * getSnapList describes one snapshot built by SnapshotDetails, and getSnapshotList lists snapshot
 * rows filtered by name or id. setCustomSnapConfig inserts or updates one CustomSnapAssociation
 * row, and resetCustomSnapConfig deletes those rows for chosen snapshots or for all. Replies are
 * JSON made with the NCM APIUtil's mapToJSONObject or with the response helper carried in
 * APIRequestParams.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.ncm.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SnapshotApiHandler extends DefaultAPIHandler {
		
	
	/**
	 * Looks up a snapshot by snapshotName and widgetName; a null result sends error 5011,
	 * otherwise the name and description are passed through NmsUtil.GetString before being sent.
	 */
	public void getSnapList(APIRequestParams params,HttpServletRequest req,HttpServletResponse response) throws Exception
	{
		String dashboardName = req.getParameter("snapshotName");
		String widgetName = req.getParameter("widgetName");
		SnapshotDetails dashDetails = SnapshotDetails.constructSnapshotDetails(dashboardName,widgetName);
		if(dashDetails!=null)
		{
		Map dashboardDetails=new HashMap();
		dashboardDetails.put("snapshotID",dashDetails.getSnapshotIDStr());
		dashboardDetails.put("snapshotName",NmsUtil.GetString(dashDetails.snapshotName));
		dashboardDetails.put("snapshotDesc",NmsUtil.GetString(dashDetails.snapshotDescription));
		dashboardDetails.put("maxColumns",dashDetails.maxColumns);
		dashboardDetails.put("yScale",dashDetails.yScale);
		dashboardDetails.put("snapList",dashDetails.widgetList);
		dashboardDetails.put("timeSelectionNeeded", dashDetails.timeSelectionNeeded);
		dashboardDetails.put("tabs", dashDetails.tabs);
		JSONObject jsonData = APIUtil.getInstance().mapToJSONObject(dashboardDetails);
		// The success reply goes to params.response, while the error branch writes to the response
		// argument.
		params.resp.sendResponse(params.response, jsonData.toString());
	
			}
		else
			{  
				params.resp.sendResponse(response,params.resp.getErrorResponse(5011,NmsUtil.GetString("snap.error.notexist.message")));
				
			}
	
	 
	}
	
	/**
	 * snapshotNames takes precedence over snapshotIDs; with neither parameter every Snapshot row
	 * is read, ordered by SNAPSHOTID.
	 */
	public void getSnapshotList(APIRequestParams params,HttpServletRequest req,HttpServletResponse response)
	{
		try{
			Map map=new HashMap();
			List snapList=new ArrayList();
			SelectQuery sq = new SelectQueryImpl(new Table("Snapshot"));
			sq.addSelectColumn(new Column("Snapshot","*"));
			sq.addSortColumn(new SortColumn(new Column("Snapshot","SNAPSHOTID"), true));

			if(req.getParameter("snapshotNames") != null)
	        	{
	    		String[] snapNames = req.getParameter("snapshotNames").split(",");
	    		  sq.setCriteria(new Criteria(new Column("Snapshot","SNAPSHOTNAME"),snapNames,QueryConstants.IN));
	        	}else if(req.getParameter("snapshotIDs") != null){
	        		String[] snapArr = req.getParameter("snapshotIDs").split(",");
	        		long[] snapshotIDs = new long[snapArr.length];
	        		for(int i=0;i<snapArr.length;i++){
	        			// A non-numeric id throws NumberFormatException, which the catch below
	        			// only prints, so the client gets no reply.
	        			snapshotIDs[i] = Long.parseLong(snapArr[i]);
	        		}
	        		sq.setCriteria(new Criteria(new Column("Snapshot","SNAPSHOTID"),snapshotIDs,QueryConstants.IN));
	        	}
			DataObject SnapshotDetailsDO = DataAccess.get(sq);
			Iterator it = SnapshotDetailsDO.getRows("Snapshot");
			while(it.hasNext())
		   {
			   Map tempMap=new HashMap();
			   Row temptabRow = (Row)it.next();
			   // ConfigDGroup is always hidden and OPMURL only in MSP edition; the first test
			   // compares the toString form, the second compares the raw column value.
			   if(!"ConfigDGroup".equals(temptabRow.get("SNAPSHOTNAME").toString()) && !(NmsUtil.isMSPEdition && temptabRow.get("SNAPSHOTNAME").equals("OPMURL"))){
			   tempMap.put("snapID", temptabRow.get("SNAPSHOTID"));
			   tempMap.put("snapName", temptabRow.get("SNAPSHOTNAME"));
			   tempMap.put("snapDesc", temptabRow.get("DESCRIPTION"));
			   snapList.add(tempMap);
			   }
		   }
			
			map.put("snapshotList",snapList);
			JSONObject jsonData = APIUtil.getInstance().mapToJSONObject(map);
			params.resp.sendResponse(params.response, jsonData.toString());
	
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	
	  public void setCustomSnapConfig(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	  {
		 // assoID is required: a missing or non-numeric value throws before the try block and
		 // propagates to the caller.
		 long assoID = Long.parseLong(request.getParameter("assoID"));
		 // Missing parameters default to ondemand=false, enable=true and deviceID=-1.
		 Boolean onDemand = request.getParameter("ondemand")!=null?Boolean.parseBoolean(request.getParameter("ondemand")):false;
		 Boolean isEnable = request.getParameter("enable")!=null?Boolean.parseBoolean(request.getParameter("enable")):true;
		 String assoName = request.getParameter("assoName");
		 long deviceID = request.getParameter("deviceID")!=null?Long.parseLong(request.getParameter("deviceID")):-1;
		 
		 try{
	    	 DataObject dObj =   DataAccess.get("CustomSnapAssociation", new Criteria(new Column("CustomSnapAssociation", "ASSOCIATIONID"),assoID,QueryConstants.EQUAL));
	    	 // A new row stores all five values; an existing row changes only ONDEMAND and
	    	 // ENABLED, ignoring assoName and deviceID. For example, enable=false on an existing
	    	 // row with no ondemand parameter sets ENABLED false and also resets ONDEMAND to
	    	 // false.
	    	 if(dObj.isEmpty()){
					DataObject dObjNew = DataAccess.constructDataObject();
					Row snapRow=new Row("CustomSnapAssociation");
					snapRow.set("ASSOCIATIONID", assoID);
					snapRow.set("ONDEMAND", onDemand);
					snapRow.set("ENABLED", isEnable);
					snapRow.set("NAME", assoName);
					snapRow.set("DEVICEID", deviceID);
					dObjNew.addRow(snapRow);
					DataAccess.add(dObjNew);
				}else{	
		         Row snapRow = dObj.getRow("CustomSnapAssociation");
		         snapRow.set("ONDEMAND", onDemand);
		         snapRow.set("ENABLED", isEnable);
		         dObj.updateRow(snapRow);
		         DataAccess.update(dObj);
				}	
	         params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.configuration.updatedsuccessfully")));
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		params.resp.sendResponse(response,params.resp.getErrorResponse(5002, NmsUtil.GetString("snap.error.message")));
	    	}
	    }
	
	
	public void resetCustomSnapConfig(APIRequestParams params,HttpServletRequest request, HttpServletResponse response)
	{
		try{
			// With a snapshotID list, custom rows are removed for each association joined to those
			// snapshots; without it the whole CustomSnapAssociation table is targeted.
			if(request.getParameter("snapshotID") != null)
	        {
	    		String[] snapArr = request.getParameter("snapshotID").split(",");
	    		long[] snapshotIDs = new long[snapArr.length];
	    		for(int i=0;i<snapArr.length;i++){
	    			// A non-numeric id throws NumberFormatException, which the DataAccessException
	    			// handler below does not catch, so it leaves the method.
	    			snapshotIDs[i] = Long.parseLong(snapArr[i]);
	    		}
	    		SelectQuery sq = new SelectQueryImpl(new Table("Snapshot"));
				sq.addSelectColumn(new Column("Snapshot","*"));
				sq.addSelectColumn(new Column("SnapshotAssociation","*"));
				sq.addSelectColumn(new Column("CustomSnapAssociation","*"));
				// Left joins keep snapshots that have no associations, but such snapshots add no
				// SnapshotAssociation rows, so nothing is deleted for them.
				sq.addJoin(new Join("Snapshot", "SnapshotAssociation", new String[]{"SNAPSHOTID"}, new String[]{"SNAPSHOTID"},Join.LEFT_JOIN));
				sq.addJoin(new Join("SnapshotAssociation", "CustomSnapAssociation", new String[]{"ASSOCIATIONID"}, new String[]{"ASSOCIATIONID"},Join.LEFT_JOIN));
				sq.setCriteria(new Criteria(new Column("Snapshot","SNAPSHOTID"),snapshotIDs,QueryConstants.IN));
				DataObject snapshotDetailsDO = DataAccess.get(sq);
				Iterator it = snapshotDetailsDO.getRows("SnapshotAssociation");
				while(it.hasNext())
	    			{
	    				Row tempLevelRow = (Row)it.next();
	    				// One delete is issued per association row, matched on ASSOCIATIONID.
	    				DataAccess.delete("CustomSnapAssociation",new Criteria(new Column("CustomSnapAssociation","ASSOCIATIONID"),tempLevelRow.get("ASSOCIATIONID"),QueryConstants.EQUAL));
	    			}

	        }else
	        {
	        	// The delete is issued with no criteria against the whole CustomSnapAssociation
	        	// table.
	        	DataAccess.delete("CustomSnapAssociation",(Criteria)null);
	        }
			params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("UpdatedSuccessFully")));
		}catch(DataAccessException e){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5002, NmsUtil.GetString("snap.error.message")));
			e.printStackTrace();
		}
	}
}
