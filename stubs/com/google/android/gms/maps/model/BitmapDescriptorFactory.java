// Stand-in for Google Maps' BitmapDescriptorFactory: keeps the drawable id it is given.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
