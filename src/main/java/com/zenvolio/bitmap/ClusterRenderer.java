/*
 * Draws each marker for a single Location with that item's icon, its name as the title and a fixed
 * tap hint as the snippet, while cluster markers keep the default look. The clustering library
 * calls onBeforeClusterItemRendered before it adds an item's marker.
 */
package com.zenvolio.bitmap;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterRenderer extends DefaultClusterRenderer<Location> {

    /**
     * The base class draws onto this map, so it should be the map the given ClusterManager serves.
     */
    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<Location> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    public void onBeforeClusterItemRendered(Location item, MarkerOptions markerOptions) {
        // The icon goes straight to fromResource, so it must be a drawable resource ID.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIcon()))
                .title(item.getName())
                .snippet("Tap for more information");

    }
}
