/*
 * Runs one WMI poll for each PolledData in the given vector, usually on its own thread through
 * run(). The PolledData OID names a cached WMI class definition, which supplies the namespace,
 * class, criteria, expression and instance template. The expression is converted to postfix, its
 * variable tokens become the columns to fetch, and the fetcher returns the rows as a table model.
 * storeData then evaluates the expression for each row. When the PolledData saves absolutes,
 * counter values first become deltas against those kept in the shared static lastValuesTable, and
 * all results go to StoreData in one CollectedInfo.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class WMIDataCollector implements Runnable {
	/**
	 * Shared by every collector instance. It maps a PolledData key to a Hashtable that maps
	 * instance-plus-column name to the last raw value seen; handleAndUpdateLastVal reads and
	 * replaces these entries.
	 */
	static Hashtable lastValuesTable = new Hashtable();
	/**
	 * One evaluator shared by all collectors and threads, used for postfix conversion, operator
	 * checks and evaluation.
	 */
	public static ExpressionEvaluator ee = new ExpressionEvaluator();
    private WMIDataFetcherInterface df;
    private Vector wmiIVect = null;
    private HRDetails hrd = null;
        
     public WMIDataCollector(WMIDataFetcherInterface df, Vector wmiIVect, HRDetails hrd) {
        this.df = df;
        this.wmiIVect = wmiIVect;
        this.hrd = hrd;
    }

    @Override
    public void run() {
    	// Uses the vector and host details given to the constructor.
    	collectDataForWMIImproved(wmiIVect, hrd);
   }


     /**
      * An exception from storeData is printed and the loop moves on to the next PolledData. An
      * exception thrown earlier in the loop body, such as during the cache lookup or the fetch,
      * reaches the outer catch and ends the loop, so the remaining entries in the vector are not
      * polled.
      */
     public void collectDataForWMIImproved(Vector wmiIVect, HRDetails hrd) {

        try {
            PolledData pd;
            Enumeration pdEnu = wmiIVect.elements();
            
            while (pdEnu.hasMoreElements()) {

               	pd = (PolledData) pdEnu.nextElement();
                String wmiColletorName = pd.getOid();
                // Host the agent is polled through. It goes into the fetcher props and into the
                // error message.
                String collectMachineName = APIUtil.getInstance().getPollUsing(pd.getAgent(), true);

                // The OID of a WMI PolledData holds the collector name that keys the class cache.
                WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(wmiColletorName);
                
                String nameSpace = wmiCache.getNameSpace();
                String className = wmiCache.getClassName();
                String criteria = wmiCache.getCriteria();
                String expression = wmiCache.getExpression();
                String instance = wmiCache.getInstance();
                
                // Variables are the postfix tokens that are not numbers, operators or $-prefixed
                // constants, and these are the WMI columns requested. For example, postfix tokens
                // A, B, / request columns A and B.
                Vector expressionPostFix = ee.convert_toPostFix(expression);
                ArrayList variableColumns = getVariables(expressionPostFix);

                ArrayList instanceExpr = null;
                
                // A non-null instance template means one value is stored per row. The template's
                // $-prefixed parts name extra columns that must also be fetched so each row's
                // instance name can be built.
                if (instance != null) { 
                	instanceExpr = getStringExpressionAsArrayList(instance);
                	mergeVariablesAlone(variableColumns, instanceExpr);
                }
                
                Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria, true);
                
                if (WMIProvider.isWMIDebug()) {
	                OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " :: Request Sent Time       : " + WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()), 3);
                }
                
                DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
                
                // The request props are not used after the fetch returns, so the reference is
                // dropped.
                dataFetchProps = null;

                if (WMIProvider.isWMIDebug()) {
	                OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId() + ":" + pd.getKey() + " :: Response Received Time  : " + WMIProvider.getWmiDebugDateFormat().format(System.currentTimeMillis()), 3);
                }

                // A null table means the fetch failed. Nothing is stored for this PolledData and
                // only an error line is written.
                if (wmiOpTableModel != null) {
                	try {
                		storeData(wmiOpTableModel, pd, expressionPostFix, variableColumns, instanceExpr);
                	} catch (Exception exp) {
                		exp.printStackTrace();
                	}
                } else {
                	System.err.println("Problem collecting data for " + collectMachineName + ", " + className + ", " + variableColumns);
                }

            }  // For each PolledData object in a query/WMI class
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }
    
  
    /**
     * Builds one CollectedInfo for this PolledData and stores it once at the end, after every row
     * has been added. Without an instance template only row 0 is read, and its value is stored
     * under instance "-1". With a template every row is evaluated and stored under the instance
     * name built from that row.
     */
    private void storeData(DefaultTableModel wmiOpTableModel, PolledData pd, Vector expressionPostFix, ArrayList variableColumns, ArrayList instanceExpr) throws Exception {
	
		// Column names are kept in table order, so indexOf gives the column position for a
		// variable name.
		ArrayList wmiTableColumns = new ArrayList();
		int totCols = wmiOpTableModel.getColumnCount();
		
		for (int i=0; i<totCols; i++) {
			wmiTableColumns.add(wmiOpTableModel.getColumnName(i));
		}

		CollectedInfo info = new CollectedInfo();

        info.setAgent(pd.getAgent());
        info.setTime(System.currentTimeMillis());

        if (instanceExpr==null) {
        	HashMap valueHashMap = getVariableValueHashMap(0, variableColumns, wmiOpTableModel, wmiTableColumns);
 			
			handleCounter(expressionPostFix, valueHashMap, "-1", pd, info);
        } else {
        	MultiplePolledData mpd = null;
        	
        	// Rows are stored against a MultiplePolledData. A plain PolledData is wrapped in a new
        	// one that carries the same id and properties.
        	if (pd instanceof MultiplePolledData) {
        		mpd = (MultiplePolledData) pd;
        	} else {
        		mpd = new MultiplePolledData();
        		mpd.setId(pd.getId());
        		mpd.setProperties(pd.getProperties());
        	}
        	
        	int totRows = wmiOpTableModel.getRowCount();
        	
			for (int i=0; i<totRows; i++) {
				HashMap valueHashMap = getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiTableColumns);

				// Built separately from the same row. Only valueHashMap is passed to
				// handleCounter, which may overwrite counter entries with deltas.
				HashMap stringValueTable = getVariableValueHashMap(i, variableColumns, wmiOpTableModel, wmiTableColumns); 
				
				// Example: the template "Disk+$Name" with Name = C: in this row gives the instance
				// "DiskC:".
				String instance = getVariableReplacedString(instanceExpr, stringValueTable);

				handleCounter(expressionPostFix, valueHashMap, instance, mpd, info);
			}
        }

        new StoreData(info);
	}
    
    /**
     * Appends each template part that starts with $ after trimming, with the $ removed, so those
     * columns are fetched too. Names already present in src are added again.
     */
    private void mergeVariablesAlone (ArrayList src, ArrayList toBeMerged) {
        Iterator ite = toBeMerged.iterator();

        while (ite.hasNext()) {
            String varTok = (ite.next() + "").trim();
            if (varTok.charAt(0)=='$') {
            	src.add(varTok.substring(1, varTok.length()));
            }
        }
    }
    
    /**
     * Splits the template at every '+' and keeps literal and $-variable parts in order.
     * StringTokenizer skips empty parts, so "a++b" gives [a, b].
     */
    private ArrayList getStringExpressionAsArrayList(String strExpr) {
        ArrayList variAl = new ArrayList();
        StringTokenizer varToks = new StringTokenizer(strExpr , "+");
       
        while(varToks.hasMoreTokens()) {
            String varTok = varToks.nextToken();
            variAl.add(varTok);
        }
        
        return variAl;
    }
    
    /**
     * True only for text that parses as a long. Decimals such as "1.5" count as non-numbers here.
     */
    private boolean isNumber (String ele) {
        try {
            Long.parseLong(ele);
            return true;
        } catch(NumberFormatException nfe) {
            return false;
        }
    }
    
    /**
     * Supplies values for the two special constants when they appear in the expression.
     * $DELTA_TIME is whole seconds since the PolledData's last time value; for example, 61,500 ms
     * elapsed gives 61. $POLL_PERIOD is the PolledData's period.
     */
    private void updateValueForConstants(PolledData pd, Vector expressionPostFix, HashMap valueHashMap) {
		int size = expressionPostFix.size();
		for (int i=0; i<size; i++) {
			String key = (String)expressionPostFix.elementAt(i);
			if (key.equals("$DELTA_TIME")) {
				long prevtime = pd.getLastTimeValue();
				long currenttime = System.currentTimeMillis();
				long deltatime = (currenttime-prevtime)/1000;
				valueHashMap.put("$DELTA_TIME", String.valueOf(deltatime));
			}
			if (key.equals("$POLL_PERIOD")) {
				int pollperiod = pd.getPeriod();
				valueHashMap.put("$POLL_PERIOD", String.valueOf(pollperiod));
			}
		}
	}
    
    /**
     * With save-absolutes set, each variable value is replaced by its difference from the previous
     * poll for the same key, instance and column before evaluation. For example, a last value of
     * 1000 and a current value of 1600 give 600. On the first poll of any variable the difference
     * is 0, checkForLastValue stays true and nothing is stored for this instance. Results are
     * rounded to the nearest long, and a null evaluation stores nothing.
     */
    private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance, PolledData pd, CollectedInfo collinfo) throws Exception {

 		updateValueForConstants(pd, expressionPostFix, valueHashMap);
 		
		String key = pd.getKey();

		
		if (pd.getSaveAbsolutes())
		{
				boolean checkForLastValue = false;
				Enumeration enu = expressionPostFix.elements();
				while ( enu.hasMoreElements() ) 
				{
					String token = (String) enu.nextElement();
					
					// Numbers, operators and $ constants are not counters, so they keep their
					// values.
					if (this.isNumber(token) || this.oper(token) || token.startsWith("$")) {
						continue;
					}
	
					long diffVal = -1;
					String val = (String)valueHashMap.get(token);
					// The current value becomes the new last value before the difference is taken,
					// so the next poll compares against this one.
					String lastVal = handleAndUpdateLastVal(key, String.valueOf(val), instance+token);
					if (lastVal == null) {
						checkForLastValue = true;
						diffVal = 0;
					}
					else {
						// Both values must parse as longs. A non-numeric WMI value throws here,
						// which ends this storeData call, and the caller prints the exception.
						diffVal = Long.parseLong(val) - Long.parseLong(lastVal);
					}
					valueHashMap.put(token, String.valueOf(diffVal));
				}
					 Double evalVal = ee.evaluateExpr(expressionPostFix, valueHashMap);
	
					if(evalVal!=null && !checkForLastValue) {
						long currentValue = Math.round(evalVal.doubleValue());
					 	collinfo.setValue(pd, currentValue, instance);
				   }
				 }
			
				else {
					Double evalValue = ee.evaluateExpr(expressionPostFix, valueHashMap);
					if (evalValue != null) {
						long currentValue = Math.round(evalValue.doubleValue());
						collinfo.setValue(pd, currentValue, instance); 
					}
				}
	}
    
    
    /**
     * Matches when the token occurs anywhere in the operator string, not only when it is a single
     * character. For example, "+-" and the empty string also count as operators.
     */
    private boolean bi_oper(String token) {
    	String validOprTokens = "+-*/^%<>|:,";
		if (validOprTokens.indexOf(token)>-1) 
			return true;

		return false;
		
		}

    
    private boolean spl_oper(String token) {
		if (token.equals("max")) 
			return true;

		if (token.equals("min")) 
			return true;
		
	
		return false;
		
		}
    
	/**
	 * Used by handleCounter. getVariables uses the evaluator's own oper check instead.
	 */
	public boolean oper(String token) {		
		if (bi_oper(token)) 
			return true;
		
		if (spl_oper(token)) 
			return true;

		return false;
	}
	
	/**
	 * Returns the value stored for this key and instance before the call, or null the first time,
	 * and always replaces it with val. The per-key table is created on first use and put back on
	 * each call.
	 */
	private String handleAndUpdateLastVal(String key, String val, String instance) {
		Hashtable lastValue = null;
		lastValue = (Hashtable)lastValuesTable.get(key);
		if (lastValue == null)
			lastValue = new Hashtable();
		
		Object lastVal = lastValue.get(instance);
		lastValue.put(instance, val);
		lastValuesTable.put(key, lastValue);
		return (String)lastVal;
	}

    /** 
     * Converts one row of the WMI table into a map of variable name to value.
     */
        
    private HashMap getVariableValueHashMap(int rowNo, ArrayList variableColumns, DefaultTableModel wmiOpTableModel, ArrayList wmiTableColumns) {
        HashMap variableValueMap = new HashMap();
        Iterator ite = variableColumns.iterator();
        
        while (ite.hasNext()) {
            String variable = ite.next()+ "";
            // A variable with no matching column is left out of the map. Cell values are stored as
            // strings via toString.
            int variableColumnPosition = wmiTableColumns.indexOf(variable);
            		
            if (variableColumnPosition != -1) {                        
	            String wmiValue = wmiOpTableModel.getValueAt(rowNo, variableColumnPosition).toString();
	            variableValueMap.put(variable, wmiValue);
            }
        }
		
		return variableValueMap;
    }


    
    /**
     * Concatenates the template parts in order and replaces each $name part with that column's
     * value from the row. A name missing from the map becomes the text "null".
     */
    private String getVariableReplacedString(ArrayList instanceExpr, HashMap stringValueTable) {
        String variableReplacedString = "";
        Iterator ite = instanceExpr.iterator();
        
        while (ite.hasNext()) {
            String varTok = ite.next() + "";

            if (varTok.charAt(0) == '$') {
            	String exactVariable = varTok.substring(1, varTok.length());
            	varTok = stringValueTable.get(exactVariable) + "";
            }
            
            variableReplacedString += varTok;
        }
		
		return variableReplacedString;
    }

    /**
     * Keeps the tokens that are not numbers, operators or $ constants, in postfix order. A
     * variable used twice appears twice.
     */
    private ArrayList getVariables(Vector postFixVect) {
        ArrayList variAl = new ArrayList();
        Enumeration enu = postFixVect.elements();
        
        while (enu.hasMoreElements()) {
            String ele = (String) enu.nextElement();            
            
            if (! this.isNumber(ele) && !ee.oper(ele) && ! ele.startsWith("$")) { 
            	variAl.add(ele);
			}
        } 
            
        return variAl;
    }
}
