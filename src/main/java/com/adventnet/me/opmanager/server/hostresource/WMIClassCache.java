package com.adventnet.me.opmanager.server.hostresource;

/**
 * What one WMI collect-data name reads: the WMI class and its namespace, the expression over its
 * properties, the criteria (WHERE clause) and the instance.
 */
public class WMIClassCache
{
	private String collectDataName;
	private String nameSpace;
	private String className;
	private String expression;
	private String criteria;
	private String instance;

	public WMIClassCache(String collectDataName, String nameSpace, String className, String expression, String criteria, String instance)
	{
		this.collectDataName = collectDataName;
		this.nameSpace = nameSpace;
		this.className = className;
		this.expression = expression;
		this.criteria = criteria;
		this.instance = instance;
	}

	public String getNameSpace()
	{
		return nameSpace;
	}

	public String getClassName()
	{
		return className;
	}

	public String getExpression()
	{
		return expression;
	}

	public String getCriteria()
	{
		return criteria;
	}

	/**
	 * Only updateCriteriaInWMIClassCache calls this. The object is shared through the cache, so
	 * every holder sees the new criteria.
	 */
	void setCriteria(String criteria)
	{
		this.criteria = criteria;
	}

	/** The instance read (the value of INSTANCE); null when the whole class is read. */
	public String getInstance()
	{
		return instance;
	}

	public String toString()
	{
		return collectDataName + " [" + nameSpace + ":" + className + ", expression " + expression + ", criteria " + criteria + ", instance " + instance + "]";
	}
}
