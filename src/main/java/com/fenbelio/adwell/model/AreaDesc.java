package com.fenbelio.adwell.model;

// Description of an area: its display text and id.
public class AreaDesc implements Comparable<AreaDesc>
{
    public String desc;
    public int areaId;

    public AreaDesc(String desc, int areaId)
    {
        this.desc = desc;
        this.areaId = areaId;
    }

    ///////////////////////////
    // ArrayAdapter interface
    ///////////////////////////

    // ArrayAdapter displays items through toString.
    public String toString()
    {
        return desc;
    }
    
    ///////////////////////////
    // Comparable interface
    ///////////////////////////

    public int compareTo(AreaDesc other)
    {
        // Only desc is compared, case-sensitively. Two areas with the same desc compare equal
        // whatever their areaId.
        return (desc.compareTo(other.desc));
    }
    
}
