/*
 * Extends ManagedObject with a logical group's id, name, description, enabled flag and type.
 * getProperties adds these to the superclass's properties, and setProperties takes them back out
 * before passing the remaining entries to the superclass.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

public class LogicalGroupObject extends ManagedObject{    
    
    private long groupID;    
    private String name;
    private String description;
    private boolean isEnabled;
    private String groupType;

    public long getGroupID() {
        return groupID;
    }

    /**
     * The Long argument is unboxed, so passing null throws NullPointerException.
     */
    public void setGroupID(Long logicalGroupID) {
        this.groupID = logicalGroupID;
    }

    public String getGroupName() {
        return this.name;
    }

    public void setGroupName(String logicalGroupName) {
        this.name = logicalGroupName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getIsEnabled() {
        return this.isEnabled;
    }

    public void setIsEnabled(boolean enable) {
        this.isEnabled = enable;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }
    
    public Properties getProperties () {
        Properties prop = super.getProperties();
        // String.valueOf never returns null, so groupID (as a string) and isEnabled are always
        // added. isEnabled goes in through put as a Boolean, not as a String, and a non-null name
        // is stored under both groupName and name.
        if (String.valueOf(groupID) != null)
            prop.put ( "groupID" , groupID + "");
        if (name != null){
            prop.put ( "groupName" , name );
            prop.put ( "name" , name );
        }
        if (description != null)
            prop.put ( "description" , description );
        if (String.valueOf(isEnabled) != null)
            prop.put ( "isEnabled", isEnabled );
        if (groupType != null)
            prop.put ( "groupType" , groupType );    
        return prop;
    }

    public void setProperties ( Properties prop ) {
        String value = null;
        // Each recognised key is removed after use, so super.setProperties sees only the remaining
        // entries; "name" is not removed and still reaches the superclass. prop is changed in
        // place, and a non-numeric groupID throws NumberFormatException.
        if ( ( value = ( String ) prop.get ( "groupID" ) ) != null) {
                this.groupID = Long.parseLong(value);
                prop.remove("groupID");
            }
        if ( ( value = ( String ) prop.get ( "groupName" ) ) != null) {
            this.name = value;
            prop.remove("groupName");
        }
        if ( ( value = ( String ) prop.get ( "description" ) ) != null) {
            this.description = value;
            prop.remove("description");
        }
        // The value may be a String or the Boolean that getProperties stores under this key.
        if ( prop.get ( "isEnabled" ) != null) {
            this.isEnabled = Boolean.parseBoolean(String.valueOf(prop.get ( "isEnabled" )));
            prop.remove("isEnabled");
        }
        if ( ( value = ( String ) prop.get ( "groupType" ) ) != null) {
            this.groupType = value;
            prop.remove("groupType");
        }
        super.setProperties ( prop );
    }
}
