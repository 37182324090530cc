/*
 * Timer task that trims APIREPORTS so only the reports from the ten newest distinct creation times
 * remain. cleanReport first reads the distinct times newest first and then issues one delete for
 * everything older than the tenth of them. When the read fails or yields ten or fewer times,
 * nothing is deleted.
 */
package com.calvodex.opmanager.api.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TimerTask;

class APIReportCleaner extends TimerTask {

  
    public void run() {
        // Keep only the reports of the ten most recent creation times
        cleanReport();
    }

    private void cleanReport() {
        ResultSet rs = null;
        ArrayList<Long> list = new ArrayList<Long>();
        try{
            String s = "select DISTINCT(CREATION_TIME) from APIREPORTS order by CREATION_TIME desc";
            rs = APIDBUtil.getInstance().getResultSet(s);
            while(rs.next()){
                list.add(rs.getLong(1));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            APIDBUtil.getInstance().closeResultSet(rs);
        }
        // With twelve times t1 > … > t12, list.get(9) is t10, so rows at t11 and t12 are removed
        // and t1 through t10 stay.
        if(list.size()>10){
            String delQuery = "delete from APIREPORTS where CREATION_TIME < "+list.get(9);
            Statement ps = null; 
            try{
                ps = ConnectionPool.getInstance().getConnection().createStatement();
                ps.execute(delQuery);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                try {
                    // If createStatement failed, ps is null and there is nothing to close.
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
