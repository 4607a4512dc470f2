/*
 * Serializable geofence record with a hit count, sorted by Description alone.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class GeoFenceWithHits implements Serializable, Comparable<GeoFenceWithHits>{
    public int geofenceid;
    public boolean Active;
    public String Code;
    public String Description;
    public String block;
    public Integer locationid;
    public Integer directionid;
    public int ViewOrder;

    public int hits_count;

    @Override
    public int compareTo(GeoFenceWithHits compareObject)
    {
        // Case-sensitive, so "b" sorts after "C"; a null Description throws NullPointerException.
        return this.Description.compareTo(compareObject.Description);
    }
}
