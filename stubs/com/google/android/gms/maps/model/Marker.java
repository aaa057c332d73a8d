// Stand-in for Google Maps' Marker: one marker the stand-in map shows.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> shownOn;

    /**
     * The constructor is public here, while real markers come only from GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.options = options;
        this.shownOn = shownOn;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** The icon's drawable resource id. */
    public int getIconResource() {
        return options.getIcon().resourceId;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
