package com.adventnet.me.opmanager.server.scheduler.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single row in the specified table.
 */
public class Row {
 	private String tableName = null;
 	/**
 	 * Two parallel lists: the value at an index belongs to the column name at the same index.
 	 */
 	private List columnList = new ArrayList( 10 );
 	private List valueList = new ArrayList( 10 );
 
 	/**
  	 * Create new Row instance representing the row in the specified table.
  	 */
 	public Row(String tableName) {
  		this.tableName = tableName;
 	}
 
 	/**
  	 * Returns the table name.
  	 */
 	public String getTableName() {
  		return tableName;
 	}

 	/**
  	 * Set value for the given column.
  	 */
 	public void set(String columnName, Object value) {
  		// Linear lookup; a column set twice keeps one entry and the later value.
  		int index = columnList.indexOf( columnName );
  
  		if(index == -1) {
   			columnList.add( columnName );
   			valueList.add( value );
  		} else {
   			valueList.set( index, value );
  		}
 	}

 	/**
  	 * Returns the value for the given column, or the table's default value if the column is not set.
  	 */
 	public Object get(String columnName) {
  		int index = columnList.indexOf( columnName );
  
  		// An unset column falls back to the table default, so null here does not mean the column
  		// was unset.
  		if(index == -1) {
			return TablePKMapping.getDefaultVal(tableName, columnName);
  		} else {
   			Object val = valueList.get( index );
   			return val;
  		}
 	}
 
 	/**
  	 * Returns the String value for the given column.
  	 */
 	public String getString(String columnName) {
  		return (String)get( columnName );
 	}

 	/**
  	 * Returns the Long value for the given column.
  	 */
 	public Long getLong(String columnName) {
  		// Casts the stored value; a value of another type throws ClassCastException.
  		return (Long)get( columnName );
 	}
 	
 	/**
  	 * Returns the Integer value for the given column.
  	 */
 	public Integer getInteger(String columnName) {
  		return (Integer)get( columnName );

 	}
 	
 	/**
  	 * Returns the column names in this table.
  	 */
 	public String[] getColumns() {
  		return TablePKMapping.getColumns(getTableName());
 	}
	
 	/**
  	 * Returns the primary key columns for this table.
  	 */
 	public String[] getPKColumns() {
  		return TablePKMapping.getPKColumns( getTableName() );
 	}
	
 	/**
  	 * Stringify object.
  	 */
 	public String toString() {
  		StringBuffer sb = new StringBuffer(100);
  		// Lists only the table's declared columns, so columns set under other names are not shown.
  		String[] columnNames = getColumns();
  
  		if(columnNames == null) {
   			return "No Columns Found";
  		}
  
  		for(int x = 0; x < columnNames.length; x++) {
   				String columnName = columnNames[x];
   				Object obj = get( columnName );
   
   			if(obj == null)
    				obj = "NULL";

   			sb.append(columnName + " -> " + obj + ", "); 
  		}

  		return sb.toString();
 	}
}
