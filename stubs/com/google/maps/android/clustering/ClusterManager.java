// Stand-in for android-maps-utils' ClusterManager (the served library needs the real map):
// it does not cluster; each item is rendered as one marker, and an info-window tap on that
// marker hands its item to the listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final Map<Marker, T> items = new LinkedHashMap<Marker, T>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemInfoWindowClickListener<T> infoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Each item is rendered at once as its own marker, whereas the real manager adds items to its
     * algorithm and draws them only when clustering runs, off the main thread.
     */
    public void addItems(Collection<T> newItems) {
        for (T item : newItems) {
            items.put(renderer.render(item), item);
        }
    }

    public void clearItems() {
        for (Marker marker : items.keySet()) {
            marker.remove();
        }
        items.clear();
    }

    /**
     * This does nothing here, while the real manager re-clusters when the zoom changes.
     */
    @Override
    public void onCameraChange() {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = items.get(marker);
        if (item != null && infoWindowClickListener != null) {
            infoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
