package com.adventnet.me.opmanager.server.widgets;

import java.util.HashMap;
import java.util.Map;

/**
 * Edit-dialog payload: the page to forward to plus key/value data for that page.
 */
public class EditWidgetResponse {
	private String page = null;
	private Map responseMap = null;

	public EditWidgetResponse(){
		this.responseMap = new HashMap();
	}
	
	/**
	 * @return Returns the page.
	 */
	public String getPage() {
		return page;
	}
	/**
	 * @param page The page to set.
	 */
	public void setPage(String page) {
		this.page = page;
	}
	/**
	 * @return Returns the responseMap.
	 */
	public Map getResponseMap() {
		return responseMap;
	}
	
	public void setResponse(String key, Object value){
		this.responseMap.put(key, value);
	}
	
	public Object getResponseValue(String key){
		// responseMap is set in the constructor and has no setter, so this null check only guards
		// subclasses.
		if (responseMap == null) {
			return null;
		}
		return responseMap.get(key);
	}
	
	/**
	 * remove the key based value from the response
	 * @param key
	 */
	protected void removeResponse(String key){
		if(responseMap!=null){
			responseMap.remove(key);
		}
	}
	
	@Override
	public String toString(){
		return "EditWidgetResponse [page=" + page + ", responseMap="
				+ responseMap + "]";
	}
}
