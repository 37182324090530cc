package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.util.Properties;

/**
 * Wrapper class for the host resource details.
 * Used for storing and Retriving the WMI details.
 */
public class HRDetails
{
    private String agentName = null;
    private String userName = null; 
    private String passWord = null; 
    private String type = null;
	private boolean isSimulated = Boolean.FALSE;
	private boolean isWinSimulated = Boolean.FALSE;

    /**
     * To create a instance for the class with default values.
     */
    public HRDetails()
    {};

	public void setSimulated(boolean tsimulated){
		isSimulated = tsimulated;
	}

	public boolean isSimulated(){
		return isSimulated;
	}

	public void setWinSimulated(boolean winsimulated)
	{
		isWinSimulated = winsimulated;
	}

	public boolean isWinSimulated()
	{
		return isWinSimulated;
	}

    /**
     * To set the agent name for the HRDetails object.
     * @param str agentName
     */
    public void setAgentName(String str)
    {
        agentName = str;
    }

    /**
     * To set the string value as the user name for the HRDetails
     * object.
     * @param str userName
     */
    public void setUserName(String str)
    {
        userName = str;
    }
    /**
     * To set the string value as the password for the HRDetails
     * object.
     * @param str passWord
     */
    public void setPassWord(String str)
    {
        passWord = str;
    }
    /**
     * To set the string value as the agent type for the HRDetails
     * object.
     * @param str agent Type
     */
    public void setType(String str){
        type = str;
    }

    /**
     * To Get the AgentName set in the HRDetails Object.
     * 
     * @return agentName
     */
    public String getAgentName()
    {
        return agentName;
    }
    /**
     * To Get the User Name set in the HRDetails Object.
     * 
     * @return userName
     */    
    public String getUserName()
    {
        return userName;
    }
    /**
     * To Get the Password set in the HRDetails Object.
     * 
     * @return passWord
     */
    public String getPassWord()
    {
        return passWord;
    }
    /**
     * To Get the AgentType set in the HRDetails Object.
     * 
     * @return type
     */    
    public String getType(){
        return type;
    }


	/**
	 * Gets the dNSName attribute of the HRDetails object
	 *
	 * @return   The dNSName value
	 */
	public String getDNSName() {
		return OpManagerDBUtil.getInstance().getDNSName(getAgentName());
	}


	/**
	 * Builds the property set passed to collection and storage. Null fields are left out because
	 * Properties rejects null values; the two simulation flags are always added as Boolean values,
	 * not strings.
	 */
	public Properties getProperties(){
		Properties prop = new Properties();
        if(getAgentName() != null){ 
			prop.put("agentName", getAgentName());
			// The DNS name is looked up through OpManagerDBUtil on every call, and only when an
			// agent name is set.
			prop.put("dnsName", getDNSName() );
        }
        if(getUserName() != null){ 
			prop.put("userName", getUserName());
		}
        if(getPassWord() != null) {
			prop.put("passWord", getPassWord());
        }
        if(getType() != null){  
			prop.put("type", type);
        }
		// These Boolean entries are not strings, so getProperty returns null for them;
		// setProperties does not read them back.
		prop.put("isSimulated",isSimulated());
		prop.put("isWINSimulated",isWinSimulated());
		return prop;
	}

	/**
	 * Copies only the keys present as strings, so a missing key keeps the current field value
	 * instead of clearing it. The simulation flags and dnsName are not restored here.
	 */
	public void setProperties(Properties prop) {  
        if(prop.getProperty("agentName") != null){ 
            setAgentName(prop.getProperty("agentName"));
        }
        if( prop.getProperty("userName") != null){ 
            setUserName(prop.getProperty("userName"));
        }
        if(prop.getProperty("passWord") != null) { 
            setPassWord(prop.getProperty("passWord"));
        }
        if(prop.getProperty("type") != null){   
            setType(prop.getProperty("type"));
        }
    }
}
