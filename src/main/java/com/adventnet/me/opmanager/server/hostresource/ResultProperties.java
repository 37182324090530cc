package com.adventnet.me.opmanager.server.hostresource;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The values parsed out of the command outputs of one collection: per category, the value of
 * each entity (or search ID); the error of a category that failed, and the error of the whole
 * collection.
 */
public class ResultProperties
{
	/**
	 * True by default: a collection counts as collected until it is set otherwise.
	 */
	private boolean collectedStatus = true;
	private String errorMessage = null;
	private Properties errorMessages = new Properties();
	/** category -> Properties (entity -> value as a string) */
	private Properties collectedValues = new Properties();
	private Map pollInfoMap = null;

	public boolean getCollectedStatus()
	{
		return collectedStatus;
	}

	public void setCollectedStatus(boolean collectedStatus)
	{
		this.collectedStatus = collectedStatus;
	}

	/** The error of the whole collection; null when it ran. */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/** The error of one category; null when it was collected. */
	public String getErrorMessage(String categoryId)
	{
		return categoryId == null ? null : errorMessages.getProperty(categoryId);
	}

	public void setErrorMessage(String categoryId, String errorMessage)
	{
		// Nulls are ignored because Properties rejects null keys and values.
		if(categoryId != null && errorMessage != null) {
			errorMessages.setProperty(categoryId, errorMessage);
		}
	}

	/** The values collected per category: category to (entity to value). */
	public Properties getCollectedValuesProps()
	{
		return collectedValues;
	}

	/** The values of the category's entities; empty when none was collected. */
	public Properties getEntityValues(String categoryId)
	{
		// A missing category gives a fresh empty Properties, and writing to it stores nothing.
		Properties p = (Properties)collectedValues.get(categoryId);
		return p != null ? p : new Properties();
	}

	public void setCategoryParsingValue(String categoryId, String entity, long value)
	{
		Properties p = (Properties)collectedValues.get(categoryId);
		if(p == null) {
			p = new Properties();
			collectedValues.put(categoryId, p);
		}
		// Stored as a decimal string. A stored -1 reads back the same as a missing value.
		p.setProperty(entity, String.valueOf(value));
	}

	/** The value of the entity in the category; -1 when it was not collected. */
	public long getCategoryParsingValue(String categoryId, String entity)
	{
		String value = getEntityValues(categoryId).getProperty(entity);
		if(value == null) {
			return -1;
		}
		try {
			// Parsed as a double, then cast: "12.7" gives 12, and values beyond the long range
			// become Long.MAX_VALUE or Long.MIN_VALUE.
			return (long)Double.parseDouble(value);
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	public Map getpollInfoMap()
	{
		return pollInfoMap;
	}

	public void setpollInfoMap(HashMap pollInfoMap)
	{
		this.pollInfoMap = pollInfoMap;
	}
}
