/*
 * Holds one map point for clustering: a position, a drawable icon ID, a display name and an
 * integer id, all set once in a constructor and read through getters. ClusterRenderer reads the
 * icon and name to draw the marker.
 */
package com.zenvolio.bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Location implements ClusterItem {
    private final LatLng position;
    private final int icon;
    private final String locName;
    private final int id;

    public Location(double lat, double lng, int icon, String locName, int id) {
        position = new LatLng(lat, lng);
        this.icon = icon;
        this.locName = locName;
        this.id = id;
    }

    /**
     * Stores the given LatLng as passed, so a null argument leaves getPosition returning null.
     */
    public Location(LatLng location, int icon, String locName, int id) {
        position = location;
        this.icon = icon;
        this.locName = locName;
        this.id = id;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getName() {
        return locName;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }
}
