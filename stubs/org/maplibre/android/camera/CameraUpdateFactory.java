// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// CameraUpdateFactory: camera updates; newLatLngZoom leaves the padding null, so the map keeps
// its current padding.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static final CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    public static final CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return map -> new CameraPosition.Builder().target(target).zoom(zoom).build();
    }
}
