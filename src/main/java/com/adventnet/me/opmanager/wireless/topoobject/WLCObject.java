/*
 * Holds a wireless LAN controller's inventory fields on top of the base OpManagerObject and moves
 * them in and out of a java.util.Properties view. getWLCProperties flattens the set fields into
 * strings, getProperties layers them over the parent's properties, and setProperties reads them
 * back from either upper-case or camelCase keys before handing the same Properties object to the
 * parent. A maxApLimit or maxClientLimit of -1 is the value these fields hold until something sets
 * them.
 */
package com.adventnet.me.opmanager.wireless.topoobject;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

public class WLCObject extends OpManagerObject {
  private static final long serialVersionUID = 1409933041545766262L;

  private String wlcName ;
  private String softwareVersion;
  private Integer maxApLimit = -1;
  private Integer maxClientLimit = -1;
  private String serialNumber ;
  private String macAddress ;
  private String softwareName ;
  private String hardwareVersion ;
  private String model ;
  
  public WLCObject() {
	  super();
  }

  public String getWlcName() {
    return wlcName;
  }

  public void setWlcName(String wlcName) {
    this.wlcName = wlcName;
  }

  public String getSoftwareVersion() {
    return softwareVersion;
  }

  public void setSoftwareVersion(String softwareVersion) {
    this.softwareVersion = softwareVersion;
  }

  public int getMaxApLimit() {
    return maxApLimit;
  }

  public void setMaxApLimit(int type) {
    this.maxApLimit = type;
  }

  /**
   * Builds a new Properties holding only the non-null WLC fields, each as a string, so an unset
   * text field adds no key at all.
   */
  public Properties getWLCProperties() {
    Properties prop = new Properties() ;
    
    if (wlcName != null) {
      prop.put("wlcName", wlcName);
    }
    
    if (softwareVersion != null) {
      prop.put("softwareVersion", softwareVersion);
    }
    
    // The limits start at -1, so these keys are present unless a limit was set to null; an unset
    // limit comes out as "-1".
    if (maxApLimit != null) {
      prop.put("maxApLimit", maxApLimit + "");
    }
    if (maxClientLimit != null) {
        prop.put("maxClientLimit", maxClientLimit + "");
      }
    if (serialNumber != null) {
        prop.put("serialNumber", serialNumber + "");
      }
    if (macAddress != null) {
        prop.put("macAddress", macAddress + "");
      }
    if (softwareName != null) {
        prop.put("softwareName", softwareName + "");
      }
    if (hardwareVersion != null) {
        prop.put("hardwareVersion", hardwareVersion + "");
      }
    // The model goes under both "MODEL" and "model", matching the two spellings setProperties
    // accepts.
    if (model != null) {
    	prop.put("MODEL", model + "");
    	prop.put("model", model + "");
      }
    
    
    return prop;
  }
  
  @Override
  public Properties getProperties(){
	  // The WLC entries are added after the parent's, so on a shared key the WLC value replaces
	  // the parent's.
	  Properties prop = super.getProperties();
	  prop.putAll(getWLCProperties());
	  return prop;
  }
  
  @Override
  public void setProperties(Properties props){
	    String propVal = null;
	    // The upper-case key is checked first, so when both spellings are present the upper-case
	    // value wins; a field whose keys are all absent keeps its current value.
	    if ((propVal = props.getProperty("WLCNAME")) != null || (propVal = props.getProperty("wlcName")) != null) {
	      wlcName = propVal;
	    }
	    if ((propVal = props.getProperty("SOFTWAREVERSION")) != null || (propVal = props.getProperty("softwareVersion")) != null) {
	      softwareVersion = propVal;
	    }
	    // A blank or whitespace-only value leaves the limit unchanged; any other value must parse
	    // as an int or Integer.parseInt throws before super.setProperties runs.
	    if ((propVal = props.getProperty("maxApLimit")) != null ) {
	      if((!propVal.trim().isEmpty())) {
	    	  maxApLimit = Integer.parseInt(propVal);
	      }
	    }
	    if ((propVal = props.getProperty("maxClientLimit")) != null ) {
	      if((!propVal.trim().isEmpty())) {
	    	  maxClientLimit = Integer.parseInt(propVal);
	      }
	    }
	    if ((propVal = props.getProperty("SERIALNUMBER")) != null || (propVal = props.getProperty("serialNumber")) != null) {
	      serialNumber = propVal;
	    }
	    if ((propVal = props.getProperty("MODEL")) != null || (propVal = props.getProperty("model")) != null) {
		      model = propVal;
		    }
	    // Three spellings are tried in order, lower-case first; only the lower-case key is then
	    // removed from the caller's Properties, so the parent never sees it.
	    if ((propVal = props.getProperty("macaddress")) != null || (propVal = props.getProperty("macAddress")) != null||(propVal = props.getProperty("MACADDRESS")) != null) {
	      macAddress = propVal;
	      if (props.getProperty("macaddress") != null) {
	        props.remove("macaddress");
	      }
	    }
	    if ((propVal = props.getProperty("softwareName")) != null) {
	      softwareName = propVal;
	    }
	    if ((propVal = props.getProperty("HARDWAREVERSION")) != null || (propVal = props.getProperty("hardwareVersion")) != null) {
	      hardwareVersion = propVal;
	    }
		if ((propVal = props.getProperty("MODEL")) != null || (propVal = props.getProperty("model")) != null) {
		      model = propVal;
		    }
	    // The parent runs last and receives the same Properties object, minus any "macaddress"
	    // entry removed above.
	    super.setProperties(props);
		  
  }

public String getMacAddress() {
	return macAddress;
}

public void setMacAddress(String macAddress) {
	this.macAddress = macAddress;
}

public String getSerialNumber() {
	return serialNumber;
}

public void setSerialNumber(String serialNumber) {
	this.serialNumber = serialNumber;
}

public String getSoftwareName() {
	return softwareName;
}

public void setSoftwareName(String softwareName) {
	this.softwareName = softwareName;
}

public String getHardwareVersion() {
	return hardwareVersion;
}

public void setHardwareVersion(String hardwareVersion) {
	this.hardwareVersion = hardwareVersion;
}

public String getModel() {
	return model;
}

public void setModel(String model) {
	this.model = model;
}

public Integer getMaxClientLimit() {
	return maxClientLimit;
}

public void setMaxClientLimit(Integer maxClientLimit) {
	this.maxClientLimit = maxClientLimit;
}

}
