// Stand-in for android-maps-utils' DefaultClusterRenderer (the served library needs the real map):
// each item becomes one marker at its position, as onBeforeClusterItemRendered sets it up.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * This is public and called directly by ClusterManager.addItems. In the library the renderer
     * is driven internally and also draws cluster markers, with onBeforeClusterItemRendered as the
     * hook.
     */
    public Marker render(T item) {
        MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, markerOptions);
        return map.addMarker(markerOptions);
    }
}
