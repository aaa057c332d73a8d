// Stand-in for Google Maps' UiSettings: the stand-in map draws no controls, so it takes the settings and keeps none.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
