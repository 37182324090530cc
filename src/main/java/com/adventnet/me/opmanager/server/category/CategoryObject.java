/*
 * Holds one device category's settings (name, ID, image, menu, policy, pollers, map details, rule
 * element, discovery filter and polling flags) behind plain getters and setters. A category's
 * identity is its name, compared without regard to case. equals also accepts a bare String name or
 * a Long ID, so a category can be matched against either. parentCategory follows the name unless
 * it has already been set. clone gives a shallow copy that shares the pollers list, rule element
 * and filter with the original.
 */
package com.adventnet.me.opmanager.server.category;

import com.adventnet.nms.topodb.FoundFilter;

import java.util.List;

import org.w3c.dom.Element;

public class CategoryObject implements Cloneable
{
    String name = "";
    /**
     * Starts at -1 until setCategoryID assigns a real ID.
     */
    Long categoryID = new Long(-1);
    String image;
    String menu;
    String policyName;
    String mapDisplay;
    List pollers;
    String mapName;
    Element rule;
    FoundFilter discFilter;
    boolean isCustom;
    boolean isPollEnabled;
    /**
     * Defaults to 15*60 = 900 until setPollInterval changes it.
     */
    int pollInterval = 15*60;
    String parentCategory;


    public CategoryObject()
    {
    }

    public CategoryObject ( String name )
    {
        this.name = name;
        // parentCategory is always null at this point, so a category built by name starts as its
        // own parent.
        if(this.parentCategory == null) this.parentCategory = name;
    }

    public void setName ( String name )
    {
        this.name = name;
        // Only the first naming fills parentCategory. For example, setName("A") then setName("B")
        // leaves the name "B" but the parent "A", unless setParentCategory is called.
        if (this.parentCategory == null) this.parentCategory = name;
    }

    public String getName ( )
    {
        return name;
    }

    public void setCategoryID ( Long categoryID )
    {
        this.categoryID = categoryID;
    }

    public Long getCategoryID ( )
    {
        return categoryID;
    }

    public void setImage ( String image )
    {
        this.image = image;
    }

    public String getImage ( )
    {
        return this.image;
    }

    public void setMenu ( String menu )
    {
        this.menu = menu;
    }

    public String getMenu ( )
    {
        return this.menu;
    }

    public void setPolicyName ( String policyName )
    {
        this.policyName = policyName;
    }

    public String getPolicyName ( )
    {
        return this.policyName;
    }

    public void setMapDisplay ( String mapDisplay )
    {
        this.mapDisplay = mapDisplay;
    }

    public String getMapDisplay ( )
    {
        return this.mapDisplay;
    }

    public void setPollers ( List pollers )
    {
        this.pollers = pollers;
    }

    public List getPollers ( )
    {
        return pollers;
    }

    public void setMapName ( String mapName )
    {
        this.mapName = mapName;
    }

    public String getMapName ( )
    {
        return this.mapName;
    }

    public void setRule ( Element rule )
    {
        this.rule = rule;
    }

    public Element getRule ( )
    {
        return this.rule;
    }

    public void setDiscFilter ( FoundFilter discFilter )
    {
        this.discFilter = discFilter;
    }


    public FoundFilter getDiscFilter ( )
    {
        return this.discFilter;
    }

    public void setIsCustom ( boolean isCustom )
    {
        this.isCustom = isCustom;
    }

    public boolean getIsCustom ( )
    {
        return this.isCustom;
    }

    public void setIsPollEnabled ( boolean isPollEnabled )
    {
        this.isPollEnabled = isPollEnabled;
    }

    public boolean getIsPollEnabled ( )
    {
        return this.isPollEnabled;
    }

    public void setPollInterval ( int pollInterval )
    {
        this.pollInterval = pollInterval;
    }

    public int getPollInterval ( )
    {
        return this.pollInterval;
    }

    public void setParentCategory(String parentCategory)
    {
        this.parentCategory = parentCategory;
    }

    public String getParentCategory()
    {
        return this.parentCategory;
    }

    /**
     * Name comparison ignores case, and hashCode uses the lower-cased name, so "Router" and
     * "router" are equal with the same hash in hashed collections.
     */
    public boolean equals(Object obj)
    {
        if(obj instanceof String)
        {
            // A String argument is read as a category name. For example, a category named "Switch"
            // equals "SWITCH".
            return this.name.toLowerCase().equals(((String)obj).toLowerCase());
        }
        else if(obj instanceof Long)
        {
            // A Long argument is compared with categoryID only, and the name is ignored. A
            // category whose ID was never set equals Long -1.
            return this.categoryID.equals(obj);
        }
        else if(obj instanceof CategoryObject)
        {
            return this.name.toLowerCase().equals(((CategoryObject)obj).getName().toLowerCase());
        }
        return false;
    }

    public int hashCode()
    {
        return this.name.toLowerCase().hashCode();
    }

	public Object clone()
    {
        try
        {
            // Object.clone copies field references. The List, Element and FoundFilter are shared,
            // so changing one of them through the copy also changes the original.
            return super.clone();
        }
        catch(CloneNotSupportedException cnse)
        {
            System.err.println("Unable to clone CategoryObject "+cnse.getMessage());
            // The class implements Cloneable, so Object.clone is not expected to throw here. The
            // null return covers that case.
            return null;
        }
    }
}
