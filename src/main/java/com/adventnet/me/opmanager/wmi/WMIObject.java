package com.adventnet.me.opmanager.wmi;

import java.io.Serializable;

/**
 * One attribute of a WMI class to be monitored: the attribute's name, its counter type and
 * description, the name it is shown under, the instance it is read for (null for a class without
 * instances) and the name of the graph that polls it.
 */
public class WMIObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name = null;
	private String graphName = null;
	private String counterType = null;
	private String description = null;
	private String displayName = null;
	private String instance = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getGraphName()
	{
		return graphName;
	}

	public void setGraphName(String graphName)
	{
		this.graphName = graphName;
	}

	public String getCounterType()
	{
		return counterType;
	}

	public void setCounterType(String counterType)
	{
		this.counterType = counterType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getInstance()
	{
		return instance;
	}

	public void setInstance(String instance)
	{
		this.instance = instance;
	}

	public String toString()
	{
		// Example: graph CPU, name PercentProcessorTime and instance _Total give "CPU
		// (PercentProcessorTime, _Total)"; without an instance the result is "CPU
		// (PercentProcessorTime)".
		return graphName + " (" + name + (instance != null ? ", " + instance : "") + ")";
	}
}
